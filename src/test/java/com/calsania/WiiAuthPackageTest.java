/*
 * Checks the two native modules that WiiAuthPackage creates for React Native: the first shows
 * toasts, and the second launches the auth screen and relays the SDK's result broadcasts to
 * JavaScript. setUp gives the modules a ReactApplicationContext whose JavaScript modules are
 * proxies that record each call's arguments in events. It also resumes that context with a real
 * activity so the module has an activity to start the auth screen from.
 */
package com.calsania;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.zaltalor.sdk.wiiauth.WiiAuth;
import cn.zaltalor.sdk.wiiauth.activities.AuthEntryActivity;
import cn.zaltalor.sdk.wiiauth.entities.AuthRequestContent;
import cn.zaltalor.sdk.wiiauth.util.AuthUtil;
import cn.zaltalor.sdk.wiiauth.util.WaUtils;

import com.calsania.ToastModule.ToastModule;
import com.calsania.WiiJsModule.WiiJsModule;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WiiAuthPackageTest {
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private List<NativeModule> modules;

    @Before
    public void setUp() throws Exception {
        // Other tests' receivers stay on the process-wide LocalBroadcastManager; start from a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static field set to null, the next getInstance builds a new manager with no
        // receivers on it.
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                // Any call on a JavaScript module, such as an event emit, is stored as one string
                // of its arguments, for example "[WiiDone, 10000]".
                return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                        (proxy, method, args) -> events.add(Arrays.toString(args))));
            }
        };
        context.onHostResume(activity);
        // The test relies on this list order: index 0 is the toast module and index 1 is the
        // WiiJsModule.
        modules = new WiiAuthPackage().createNativeModules(context);
    }

    @Test
    public void toastModuleShowsTheGivenText() {
        ToastModule toast = (ToastModule) modules.get(0);
        assertEquals("ToastExample", toast.getName());
        // getConstants exposes the two Toast durations under SHORT and LONG, so JavaScript can
        // pass them back to show.
        assertEquals(Toast.LENGTH_SHORT, toast.getConstants().get("SHORT"));
        assertEquals(Toast.LENGTH_LONG, toast.getConstants().get("LONG"));
        toast.show("你好", Toast.LENGTH_LONG);
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void wiiJsModuleLaunchesTheSdkAndRelaysItsResultsToJs() throws Exception {
        WiiJsModule wii = (WiiJsModule) modules.get(1);
        assertEquals("WiiJsModule", wii.getName());
        // each call settles the promise that JS awaits
        List<String> settled = new ArrayList<>();
        // Each Promise method only records its own name, so settled shows whether the module
        // resolved or rejected and how often.
        Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> settled.add(method.getName()));
        wii.WiiAuth("token", "signature", "张三", "11010519491231002X", promise);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthEntryActivity.class.getName(), intent.getComponent().getClassName());
        // The request travels as the parcelable extra "wa_auth_request", and mode 66 and the four
        // arguments are expected to arrive unchanged.
        AuthRequestContent request = intent.getExtras().getParcelable("wa_auth_request");
        assertEquals(66, request.getMode());
        assertEquals("张三 11010519491231002X token signature", request.getFullName() + " " + request.getIdNum()
                + " " + request.getCertToken() + " " + request.getCertTokenSignature());

        wii.getBr(promise);
        // The launch and getBr are each expected to resolve once.
        assertEquals("[resolve, resolve]", settled.toString());
        // Three broadcasts go out: a WA result, a broadcast on the same action with no result in
        // it, and an NIA result. Idling the main looper then delivers them to the module.
        AuthUtil.sendAuthResult("token", 10000);
        WiiAuth.getLocalBroadcastManager().sendBroadcast(new Intent(WaUtils.getWaReceiverAction()).putExtra("other", 1));
        AuthUtil.sendNiaAuthResult("token", 10000);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the WA result reaches JS; a broadcast without a result emits nothing, the NIA action is shown.
        assertEquals("[[WiiDone, 10000]]", events.toString());
        assertEquals("cn.zaltalor.sdk.wiiauth.ACTION_NIA_AUTH_RESULT", ShadowToast.getTextOfLatestToast());

        // React Native calls @ReactMethod methods reflectively, whatever their visibility.
        Method destroyBr = WiiJsModule.class.getDeclaredMethod("destroyBr");
        destroyBr.setAccessible(true);
        destroyBr.invoke(wii);
        AuthUtil.sendAuthResult("token", 10005);
        shadowOf(Looper.getMainLooper()).idle();
        // After destroyBr the module no longer reacts to the result broadcast, so events stays at
        // its single entry.
        assertEquals(1, events.size());
    }
}
