/*
 * Drives InputRzmPage through entering a code twice. A first entry clears the field, retitles it
 * for re-entry and shows a disabled next button. A matching second entry enables the button, and a
 * click passes the code to the Callback, which collects it in accepted. A mismatch shows a
 * MessageDialog and resets to the first entry. type() sets the text and then advances the main
 * looper 2 s, so the page's posted work and animations finish before any assertion.
 */
package cn.zaltalor.sdk.wiiauth.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.callback.Callback;
import cn.zaltalor.sdk.wiiauth.widget.MessageDialog;

@RunWith(RobolectricTestRunner.class)
public class InputRzmPageTest {

    /**
     * Each code passed to the next listener, in order; an empty list means nothing was accepted.
     */
    private final List<String> accepted = new ArrayList<>();
    private EditText code;
    private Button next;

    @Before
    public void setUp() {
        // Built through setup() so the activity is resumed and able to show a dialog.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        InputRzmPage page = new InputRzmPage(activity);
        page.setNextListener(new Callback<String>() {
            @Override
            public void onResult(String s) {
                accepted.add(s);
            }
        });
        // the page's animations run on its parent and grandparent
        FrameLayout container = new FrameLayout(activity);
        FrameLayout pageArea = new FrameLayout(activity);
        pageArea.addView(page);
        container.addView(pageArea);
        activity.setContentView(container);
        code = page.findViewById(R.id.edt_rzm);
        next = page.findViewById(R.id.btn_next);
    }

    private void type(String text) {
        code.setText(text);
        // Two seconds of fake time lets delayed and animated work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void equalCodesReachTheNextListener() {
        // Before any entry the next button is hidden.
        assertEquals(View.GONE, next.getVisibility());
        type("AB12CD34");
        assertEquals(View.VISIBLE, next.getVisibility());
        assertFalse(next.isEnabled());
        assertEquals("", code.getText().toString());
        assertEquals("请再次输入认证码*", ((TextView) ((View) code.getParent()).findViewById(R.id.tv_title)).getText());

        // A second entry one character short keeps the button disabled.
        type("AB12CD3");
        assertFalse(next.isEnabled());
        type("AB12CD34");
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(1, accepted.size());
        assertEquals("AB12CD34", accepted.get(0));
        // After acceptance the button is disabled again, so a second click cannot send the code
        // twice.
        assertFalse(next.isEnabled());
    }

    @Test
    public void differentCodesShowTheMismatchDialogAndStartOver() {
        type("AB12CD34");
        type("AB12CD35");
        next.performClick();
        // Advances time so the mismatch dialog is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("两次输入的认证码不一致，请重新输入",
                ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        assertTrue(accepted.isEmpty());
        assertEquals("", code.getText().toString());
        // Back in the first-entry state: the field is empty and the next button hidden.
        assertEquals(View.GONE, next.getVisibility());

        // a fresh first entry, then a matching second one
        type("ZZ99YY88");
        type("ZZ99YY88");
        next.performClick();
        assertEquals(1, accepted.size());
        assertEquals("ZZ99YY88", accepted.get(0));
    }
}
