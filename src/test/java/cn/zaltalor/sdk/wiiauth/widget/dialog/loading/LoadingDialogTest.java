/*
 * Checks that LoadingDialog shows a dialog carrying the message set on it and that the static
 * dismiss closes it again. Robolectric's ShadowDialog is used to reach the dialog just shown.
 */
package cn.zaltalor.sdk.wiiauth.widget.dialog.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.WiiAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Test
    public void showsItsMessageAndGoesOnDismiss() {
        // The SDK is initialized with the application before the dialog is built. A fully set-up
        // activity gives the dialog a window to attach to.
        WiiAuth.initSDK(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        LoadingDialog.with(activity).setMessage("正在初始化…").show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("正在初始化…", ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());

        // dismiss is called on the class, not on the builder, and must close the dialog shown
        // last.
        LoadingDialog.dismiss();
        assertFalse(dialog.isShowing());
    }
}
