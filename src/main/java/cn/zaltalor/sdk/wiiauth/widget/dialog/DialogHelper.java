package cn.zaltalor.sdk.wiiauth.widget.dialog;

import android.content.Context;

/**
 * Keeps the factory that loading dialogs are made with. WiiAuth.initSDK sets its own; a host may
 * hand another, e.g. ProgressDialogFactory.
 */
public class DialogHelper {
    private static DialogFactory dialogFactory;

    /**
     * @param context not needed by the factories here (each dialog takes the context of the
     *                screen that shows it); may be null
     * @param factory the factory loading dialogs are made with
     */
    public static void init(Context context, DialogFactory factory) {
        dialogFactory = factory;
    }

    /**
     * The factory given to init, or a ProgressDialogFactory when init has not run.
     */
    public static DialogFactory getDialogFactory() {
        if (dialogFactory == null) {
            dialogFactory = new ProgressDialogFactory();
        }
        return dialogFactory;
    }
}
