/*
 * Checks how AuthResultPage shows each result variant. Each case builds a fresh page, calls one
 * setter with a resStr, and then marks() reads the five status rows and the seal image back into a
 * short string compared with a table. buttonFiresOnce checks that the listener runs on a tap and
 * that the button is disabled afterwards.
 */
package cn.zaltalor.sdk.wiiauth.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zaltalor.sdk.wiiauth.R;

@RunWith(RobolectricTestRunner.class)
public class AuthResultPageTest {

    /**
     * Row ids in display order; a row's place in the marks string follows this order, so "o___o"
     * means only the first and fifth rows are shown.
     */
    private static final int[] STATUS = {R.id.tv_first, R.id.tv_second, R.id.tv_third, R.id.tv_forth, R.id.tv_fifth};

    private AuthResultPage page() {
        return new AuthResultPage(RuntimeEnvironment.getApplication());
    }

    /**
     * One mark a row (x failed, o passed, _ hidden, ? neither), then the seal (F fail seal, S success
     * seal). A passed row reads 成功 in a colour other than the failed rows' one.
     */
    private String marks(AuthResultPage page) {
        // Failed rows use the wa_text_default colour, so a row counts as passed only if its colour
        // differs from it.
        int failColor = ContextCompat.getColor(page.getContext(), R.color.wa_text_default);
        StringBuilder sb = new StringBuilder();
        for (int id : STATUS) {
            TextView status = page.findViewById(id);
            boolean failColored = status.getCurrentTextColor() == failColor;
            sb.append(status.getVisibility() == View.GONE ? '_'
                    : "失败".contentEquals(status.getText()) && failColored ? 'x'
                    : "成功".contentEquals(status.getText()) && !failColored ? 'o' : '?');
        }
        ImageView seal = page.findViewById(R.id.img_result);
        // The Robolectric shadow gives the resource id the drawable was created from; no drawable
        // gives 0, which maps to '?'.
        int sealId = seal.getDrawable() == null ? 0 : shadowOf(seal.getDrawable()).getCreatedFromResId();
        return sb.append(sealId == R.drawable.img_seal_fail ? 'F' : sealId == R.drawable.img_seal_success ? 'S' : '?').toString();
    }

    @Test
    public void eachVariantMarksRowsAndSealFromResStr() {
        // Example: "66" with "10" gives "xo___F", meaning first row failed, second passed, rows
        // three to five hidden, and the fail seal. An empty or null resStr leaves every shown row
        // failed.
        String[][] cases = {
                // variant, resStr, expected marks
                {"22", "000", "ooo__S"},
                {"22", "010", "oox__F"},
                {"22", "001", "oxo__F"},
                {"22", "011", "xxx__F"},
                {"22", "", "xxx__F"},
                {"66", "00", "oo___S"},
                {"66", "10", "xo___F"},
                {"66", null, "xx___F"},
                {"66Input", "00", "o___oS"},
                {"66Input", "01", "o___xF"},
                {"66Dec", "00", "o__ooS"},
                {"66Dec", "01", "o__xoF"},
                {"66Dec", "", "x__xoF"},
                {"79", "400", "xxx__F"},
                {"79", "001", "oxo__F"},
                {"79", "100", "xoo__F"},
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
            // The message names the variant and resStr, so a failing row of the table can be
            // identified.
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
        // One tap runs the listener once; later taps are blocked because the button is then
        // disabled.
        button.performClick();
        assertEquals(1, clicks[0]);
        // a disabled button takes no further taps
        assertFalse(button.isEnabled());
    }
}
