/*
 * Checks that MaskImageView's height follows its width at 3:4. Offered exactly 300 px wide and at
 * most 100 px tall, it measures 300 by 400, so the ratio wins over the AT_MOST limit.
 */
package cn.zaltalor.live.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaskImageViewTest {

    @Test
    public void measuresThreeByFourFromTheWidth() {
        MaskImageView view = new MaskImageView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(400, view.getMeasuredHeight());
    }
}
