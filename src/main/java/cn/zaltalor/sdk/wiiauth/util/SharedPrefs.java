/*
 * Wraps the SDK's private preferences file with string get and set. getDefault reads WiiAuth's
 * context on each call, so it must be called after that context exists.
 */
package cn.zaltalor.sdk.wiiauth.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.zaltalor.sdk.wiiauth.WiiAuth;

/**
 * The SDK's own preferences file, opened on WiiAuth's context (initSDK must have run).
 */
public class SharedPrefs {
    private static final String DEFAULT_NAME = "wiiauth";

    private final SharedPreferences preferences;

    private SharedPrefs(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static SharedPrefs getDefault() {
        return new SharedPrefs(WiiAuth.getContext().getSharedPreferences(DEFAULT_NAME, Context.MODE_PRIVATE));
    }

    public void setString(String key, String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // following getString already sees the value.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // Null means the key was never set.
        return preferences.getString(key, null);
    }
}
