package cn.zaltalor.sdk.wiiauth.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zaltalor.sdk.wiiauth.R;

@RunWith(RobolectricTestRunner.class)
public class AuthResultPageTest {

    private static final int[] STATUS = {R.id.tv_first, R.id.tv_second, R.id.tv_third, R.id.tv_forth, R.id.tv_fifth};

    private AuthResultPage page() {
        return new AuthResultPage(RuntimeEnvironment.getApplication());
    }

    /** One mark a row (x failed, o left as is, _ hidden), then the seal (F fail seal, o none). */
    private String marks(AuthResultPage page) {
        StringBuilder sb = new StringBuilder();
        for (int id : STATUS) {
            TextView status = page.findViewById(id);
            sb.append(status.getVisibility() == View.GONE ? '_' : "失败".contentEquals(status.getText()) ? 'x' : 'o');
        }
        ImageView seal = page.findViewById(R.id.img_result);
        boolean fail = seal.getDrawable() != null
                && shadowOf(seal.getDrawable()).getCreatedFromResId() == R.drawable.img_seal_fail;
        return sb.append(fail ? 'F' : 'o').toString();
    }

    @Test
    public void eachVariantMarksRowsAndSealFromResStr() {
        String[][] cases = {
                // variant, resStr, expected marks
                {"22", "000", "oooooo"},
                {"22", "010", "ooxooF"},
                {"22", "001", "oxoooF"},
                {"22", "011", "xxxooF"},
                {"22", "", "xxxooF"},
                {"66", "10", "xo_ooF"},
                {"66", null, "xx_ooF"},
                {"66Input", "01", "o___xF"},
                {"66Dec", "01", "o__xoF"},
                {"66Dec", "", "x__xoF"},
                {"79", "400", "xxxooF"},
                {"79", "001", "oxoooF"},
                {"79", "100", "xooooF"},
        };
        for (String[] c : cases) {
            AuthResultPage page = page();
            switch (c[0]) {
                case "22": page.setAuth22Result(c[1]); break;
                case "66": page.setAuth66Result(c[1]); break;
                case "66Input": page.setAuth66InputAndPicture(c[1]); break;
                case "66Dec": page.setAuth66DecAndPicture(c[1]); break;
                default: page.setAuth79Result(c[1]); break;
            }
            assertEquals(c[0] + " " + c[1], c[2], marks(page));
        }
    }

    @Test
    public void buttonFiresOnce() {
        AuthResultPage page = page();
        final int[] clicks = {0};
        page.setBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        View button = page.findViewById(R.id.btn);
        button.performClick();
        assertEquals(1, clicks[0]);
        // a disabled button takes no further taps
        assertFalse(button.isEnabled());
    }
}
