/*
 * Native module "WiiJsModule" that lets JS start a WiiAuth identity check and receive its outcome.
 * JS calls getBr to register a MyReceiver with the local broadcast manager, calls WiiAuth with the
 * token, signature, name and ID number to launch the authentication screen, and later calls
 * destroyBr to remove the receiver. MyReceiver only sees broadcasts after getBr has registered it,
 * so getBr has to come before WiiAuth for the result to reach JS. All three methods read the
 * current activity, but only WiiAuth needs it.
 */
package com.calsania.WiiJsModule;

import android.app.Activity;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.zaltalor.sdk.wiiauth.entities.AuthRequestContent;
import cn.zaltalor.sdk.wiiauth.util.WaUtils;

import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.calsania.MyReceiver.MyReceiver;

/**
 * 与WiiAuth交互的类
 */
public class WiiJsModule extends ReactContextBaseJavaModule {
    /**
     * Static, so each construction replaces the shared value.
     */
    private static ReactApplicationContext reactContext;
    private MyReceiver myReceiver;

    public WiiJsModule(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
        // One receiver per module instance, so repeated getBr and destroyBr calls act on the same
        // object.
        this.myReceiver = new MyReceiver(reactContext);
    }

    @ReactMethod
    public void  WiiAuth(String certToken,String certTokenSignature,String fullName,String idNum,Promise promise) {
        AuthRequestContent authContent = new AuthRequestContent();
        authContent.setCertToken(certToken);
        authContent.setCertTokenSignature(certTokenSignature);
        authContent.setMode(66);
        authContent.setFullName(fullName);   // 设置身份信息
        authContent.setIdNum(idNum);
       Activity activity;
       try {
           activity = getCurrentActivity();

       }
       catch (Exception e){
           // This error is thrown to the bridge instead of rejecting, so the promise stays
           // unsettled.
           throw  new JSApplicationIllegalArgumentException("无法打开activity页面: "+e.getMessage());
       }
        // The promise settles once the authentication is opened; its result reaches JS as "WiiDone".
        if (activity == null) {
            // Without a foreground activity nothing is launched, and JS gets the NO_ACTIVITY code.
            promise.reject("NO_ACTIVITY", "无法打开activity页面");
            return;
        }
        WaUtils.launchAuth(activity,authContent);
        promise.resolve(null);
    }
    @ReactMethod
    public void getBr(Promise promise){
        //注册广播接收
        Activity activity;
        try {
            activity = getCurrentActivity();
        }
        catch (Exception e){
            throw  new JSApplicationIllegalArgumentException("无法打开activity页面: "+e.getMessage());
        }

        // Registration goes ahead even with no activity; only the toast depends on it.
        if (activity != null) {
            Toast.makeText(activity, "注册成功", Toast.LENGTH_LONG).show();
        }
        // Uses the application-level React context, so the registration does not depend on the
        // current activity.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(reactContext);
        // Registered with the local broadcast manager, so only in-process broadcasts matching the
        // WaUtils filter reach MyReceiver; a second call replaces the first registration.
        broadcastManager.unregisterReceiver(myReceiver);
        broadcastManager.registerReceiver(myReceiver, WaUtils.getWaIntentFilter());
        promise.resolve(null);
    }

    @Override
    public String getName() {
        return "WiiJsModule";
    }

    /**
     * Takes no promise, so JS gets no completion signal; unregistering a receiver that is not
     * registered does nothing in the local broadcast manager.
     */
    @ReactMethod
    protected void destroyBr(){
        Activity activity;
        try {
            activity = getCurrentActivity();
        }
        catch (Exception e){
            throw  new JSApplicationIllegalArgumentException("无法打开activity页面: "+e.getMessage());
        }
        if (activity != null) {
            Toast.makeText(activity, "销毁成功", Toast.LENGTH_LONG).show();
        }
         LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(myReceiver);
    }
}
