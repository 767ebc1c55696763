package com.calsania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/**
 * Example host: does what a React Native app and its JS side would do with WiiAuthPackage, since
 * React Native's JS side cannot run here. Run it with
 * {@code bash build.sh test -Dtest=ReactHostExample}; it prints the toasts and the "WiiDone" events.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // JS receives device events through RCTDeviceEventEmitter; here each emit is printed.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                        (proxy, method, args) -> {
                            System.out.println("JS event " + method.getName() + " " + Arrays.toString(args));
                            return null;
                        }));
            }
        };
        context.onHostResume(activity);

        List<NativeModule> modules = new WiiAuthPackage().createNativeModules(context);
        NativeModule toast = find(modules, "ToastExample");
        NativeModule wii = find(modules, "WiiJsModule");

        call(toast, "show", "你好，WiiAuth", ((BaseJavaModule) toast).getConstants().get("SHORT"));
        // JS awaits each promise; here its settling is printed.
        call(wii, "getBr", new PromiseImpl(args -> System.out.println("getBr resolved"), args -> System.out.println("getBr rejected")));
        call(wii, "WiiAuth", "certToken", "certTokenSignature", "张三", "11010519491231002X",
                new PromiseImpl(args -> System.out.println("WiiAuth resolved"), args -> System.out.println("WiiAuth rejected")));

        // Android starts the activity the SDK asked for.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("started " + next.getComponent().getClassName());
        Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        call(wii, "destroyBr");
    }

    private static NativeModule find(List<NativeModule> modules, String name) {
        for (NativeModule module : modules) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        throw new IllegalStateException("no module " + name);
    }

    /**
     * Calls a @ReactMethod the way React Native's bridge does (reflectively, whatever its visibility),
     * then prints the toast it showed, if any.
     */
    private static void call(NativeModule module, String name, Object... args) throws Exception {
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                int toasts = ShadowToast.shownToastCount();
                method.setAccessible(true);
                method.invoke(module, args);
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println(module.getName() + "." + name + (ShadowToast.shownToastCount() > toasts
                        ? " toast: " + ShadowToast.getTextOfLatestToast() : ""));
                return;
            }
        }
        throw new IllegalStateException("no method " + name);
    }
}
