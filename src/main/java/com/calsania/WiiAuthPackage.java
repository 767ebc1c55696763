/*
 * React Native package hook. When the bridge asks for native modules, it first initialises the SDK
 * with the application context and then returns the toast and WiiJs modules in that order; it
 * exposes no view managers.
 */
package com.calsania;

import com.calsania.ToastModule.ToastModule;
import com.calsania.WiiJsModule.WiiJsModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.zaltalor.sdk.wiiauth.WiiAuth;

/**
 * 向 React Native 注册 ToastExample 与 WiiJsModule 两个原生模块，并初始化 WiiAuth SDK。
 */
public class WiiAuthPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Runs on every call of createNativeModules, before the modules are built.
        WiiAuth.initSDK(reactContext.getApplicationContext());
        return Arrays.<NativeModule>asList(new ToastModule(reactContext), new WiiJsModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No custom native views are registered.
        return Collections.emptyList();
    }
}
