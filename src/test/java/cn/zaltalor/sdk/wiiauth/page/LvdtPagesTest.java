/*
 * Checks the two liveness-detection result pages. The fail page reads the live type from the
 * shared WiiAuthConfig when it is built, so failHint sets the type before building a page, and
 * tearDown restores "cloudWalk" for later tests. The success-page test feeds a PNG avatar and
 * measures the page to check the avatar's 3:4 shape.
 */
package cn.zaltalor.sdk.wiiauth.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import cn.zaltalor.live.view.MaskImageView;
import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.WiiAuthConfig;

@RunWith(RobolectricTestRunner.class)
public class LvdtPagesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The config is shared across tests, so it is reset to the value the first assertion
        // expects.
        WiiAuthConfig.getConfig().setLiveType("cloudWalk");
    }

    /**
     * Builds a new page on each call because the hint is fixed when the page is built.
     */
    private String failHint(String liveType) {
        WiiAuthConfig.getConfig().setLiveType(liveType);
        return ((TextView) new LvdtFailPage(app).findViewById(R.id.tv_hint)).getText().toString();
    }

    @Test
    public void failPageHintsByLiveTypeAndRetries() {
        assertEquals(app.getString(R.string.wa_lvdt_fail_reason_by_cloud_walk), failHint("cloudWalk"));
        assertEquals(app.getString(R.string.wa_lvdt_fail_reason), failHint("senseTime"));
        // An unrecognised live type leaves the hint empty.
        assertEquals("", failHint("other"));

        LvdtFailPage page = new LvdtFailPage(app);
        final boolean[] retried = {false};
        page.setBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retried[0] = true;
            }
        });
        page.findViewById(R.id.btn_detect_again).performClick();
        assertTrue(retried[0]);
    }

    @Test
    public void succPageShowsTheAvatarAtThreeByFour() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 30x40 image, already 3:4, so its size can be checked unchanged after decoding.
        Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        LvdtSuccPage page = new LvdtSuccPage(app);
        page.setAvatar(png.toByteArray());

        MaskImageView avatar = page.findViewById(R.id.pic_result);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(40, shown.getHeight());
        // Exact width 332 with height capped at 2000 leaves the avatar free to size its height
        // from its width; the check uses integer division, e.g. a 300 px width needs a 400 px
        // height.
        page.measure(View.MeasureSpec.makeMeasureSpec(332, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        assertEquals(avatar.getMeasuredWidth() * 4 / 3, avatar.getMeasuredHeight());
    }
}
