/*
 * Receives WiiAuth result broadcasts and forwards their return code to React Native as the
 * "WiiDone" device event. The React context is fixed at construction and used for every emit.
 * Intents with no extras or no action are ignored, and any action other than the WiiAuth one is
 * only shown as a toast.
 */
package com.calsania.MyReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;

import cn.zaltalor.sdk.wiiauth.entities.AuthResultContent;
import cn.zaltalor.sdk.wiiauth.util.WaUtils;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * 自定义广播接收器
 */
public class MyReceiver extends BroadcastReceiver {
    /**
     * Taken from the constructor and never reassigned, so every event goes to the JS runtime of
     * that context.
     */
    private ReactContext reactContext;
    public MyReceiver(ReactContext reactContext){
        this.reactContext = reactContext;
    }

    /**
     * 发送验证结果给react native
     * @param reactContext
     * @param eventName
     * @param result
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable int result) {
        // The event payload is the bare integer return code, with no wrapping object.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, result);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 保存返回值的bundle
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();
        // Both checks come first because the action is compared and the extras are read below, and
        // either could be absent.
        if (bundle == null || action == null) {
            return;
        }
        if (action.equals(WaUtils.getWaReceiverAction())) {
            // 如果有验证的结果
            AuthResultContent result = bundle.getParcelable(WaUtils.getKeyResult());
            // An intent with the right action but no result parcel under the WaUtils key emits
            // nothing.
            if (result == null) {
                return;
            }
            int retCode = result.getRetCode(); // 获取返回的值
            sendEvent(reactContext,"WiiDone",retCode);
        } else {
            Toast.makeText(context, action, Toast.LENGTH_LONG).show();
        }
    }
}
