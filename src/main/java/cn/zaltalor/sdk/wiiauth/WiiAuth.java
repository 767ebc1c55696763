/*
 * Static entry point that holds SDK-wide state. initSDK must run before anything reads getContext
 * or getLocalBroadcastManager, because both return null until it has stored them. initSDK also
 * installs a loading-dialog factory in DialogHelper, builds a logger configuration and gives
 * OkHttpUtils a new OkHttpClient. latestLocation is a separate shared value that any caller can
 * set and read.
 */
package cn.zaltalor.sdk.wiiauth;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.zaltalor.http.okhttp.OkHttpUtils;
import cn.zaltalor.sdk.wiiauth.util.WaUtils;
import cn.zaltalor.sdk.wiiauth.util.Logger;
import cn.zaltalor.sdk.wiiauth.util.AuthUtil;
import cn.zaltalor.sdk.wiiauth.widget.dialog.DialogFactory;
import cn.zaltalor.sdk.wiiauth.widget.dialog.DialogHelper;
import cn.zaltalor.sdk.wiiauth.widget.dialog.LoadingDialog;

import okhttp3.OkHttpClient;

/**
 * WiiAuth SDK的入口类。
 */
public class WiiAuth {
    /**
     * Written only by initSDK and kept for the life of the process, since it is static.
     */
    private static Context context;
    private static LocalBroadcastManager localBroadcastManager;
    private static String latestLocation;


    /**
     * The private constructor stops instances from being made, so the class is used only through
     * its static members.
     */
    private WiiAuth() {

    }

    /**
     * 初始化SDK
     *
     * @param context 上下文
     */
    public static void initSDK(Context context) {

        WiiAuth.context = context;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        setupLoadingDialog();
        initLogger();
        initHttpClient();
        Logger.log(context.getPackageName());

        Logger.log(AuthUtil.getAppSignatureMd5(context));
        Log.d("tsdabby", "SDK VERSION: " + WaUtils.getWaSdkVersion());
    }

    private static void setupLoadingDialog() {
        // The factory builds a LoadingDialog for each request and puts messages into its tv_msg
        // view.
        DialogHelper.init(null, new DialogFactory() {
            @Override
            public Dialog createDialog(Context context) {
                return new LoadingDialog(context);
            }

            @Override
            public void setMessage(Dialog dialog, CharSequence message) {
                TextView textView = dialog.findViewById(R.id.tv_msg);
                // If the dialog's layout has no tv_msg view, the message update is skipped instead
                // of throwing.
                if (textView != null) {
                    textView.setText(message);
                }
            }

            @Override
            public int getThemeResId() {
                return 0;
            }
        });
    }

    private static void initHttpClient() {
        // A plain OkHttpClient with the library's default timeouts and no interceptors.
        OkHttpUtils.initClient(new OkHttpClient());
    }

    private static void initLogger() {
        // With this configuration logging, console output and file output are all switched off.
        final Logger.Builder builder = Logger.builder()
                .setLogEnabled(false)
                .setConsoleEnabled(false)
                .setGlobalTag("tsdabby")
                .setLogHeadEnabled(true)
                .setLogToFileEnabled(false)
                .setDir("")
                .setFilePrefix("wa")
                .setBorderEnabled(true)
                .setSingleTagEnabled(true)
                .setConsoleFilter(Log.VERBOSE)
                .setFileFilter(Log.VERBOSE)
                .setStackDepth(1);
        // The builder's description is logged on a new thread, so it can appear after the log
        // lines that initSDK writes later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.log(builder.toString());
            }
        }).start();
    }

    public static String getLatestLocation() {
        return latestLocation;
    }

    public static void setLatestLocation(String latestLocation) {
        Logger.log(latestLocation);
        WiiAuth.latestLocation = latestLocation;
    }

    public static Context getContext() {
        return context;
    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        return localBroadcastManager;
    }
}
