/*
 * Native module registered in JS as "ToastExample" that shows Android toasts. It exports the
 * platform's short and long durations as the constants SHORT and LONG, so JS passes one of them
 * back as the duration argument of show.
 */
package com.calsania.ToastModule;

import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class ToastModule extends ReactContextBaseJavaModule {
    /**
     * Static, so each new instance overwrites the value for all instances.
     */
    private static ReactApplicationContext reactContext;
    // SHORT和LONG是常量
    private static final String DURATION_SHORT_KEY = "SHORT";
    private static final String DURATION_LONG_KEY = "LONG";
    public ToastModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "ToastExample";
    }

    // RN引用时候可以获取常量
    @Override
    public Map<String, Object> getConstants() {
        final Map<String,Object> constants = new HashMap<>();
        // The values are the Toast integer constants, so JS receives plain numbers.
        constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
        constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
        return constants;
    }
    /**
     * 弹土司
     * @param message
     * @param duration
     */
    @ReactMethod
    public void show(String message, int duration) {
        // Writes to standard output on every call before the toast is shown.
        System.out.print("测试成功");
        Toast.makeText(getReactApplicationContext(),message,duration).show();
    }
}
