/*
 * Collects an eight-character code in a single RzmEditText. In the default flow the user types the
 * code, a pop animation plays, the title asks for the code again, and a slide animation brings
 * back the cleared field. After the second entry, Next compares the two codes and either passes
 * the code to the listener or resets and shows a mismatch dialog. When verifyOnly is true, a
 * single entry enables Next and the first code is passed straight on. firstEntry, firstCode and
 * secondCode carry the state between the text watcher, the animation callbacks and onClick.
 */
package cn.zaltalor.sdk.wiiauth.page;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.callback.Callback;
import cn.zaltalor.sdk.wiiauth.base.BasePage;
import cn.zaltalor.sdk.wiiauth.util.AuthUtil;
import cn.zaltalor.sdk.wiiauth.util.KeyboardHelper;
import cn.zaltalor.sdk.wiiauth.widget.CallbackAnimation;
import cn.zaltalor.sdk.wiiauth.widget.MessageDialog;
import cn.zaltalor.sdk.wiiauth.widget.RzmEditText;
import cn.zaltalor.sdk.wiiauth.widget.anim.AnimationCallback;

public class InputRzmPage extends BasePage implements View.OnClickListener {
    private TextView titleView, explainView;
    private RzmEditText codeInput;
    private Button nextButton;
    private KeyboardHelper codeHelper;

    /**
     * True while the first of the two entries is awaited; resetInput sets it back to true.
     */
    private boolean firstEntry = true;
    private String firstCode, secondCode, finalCode;
    private Callback<String> nextListener;

    public InputRzmPage(Context context) {
        this(context,null);
    }

    public InputRzmPage(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InputRzmPage(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getInflateView() {
        return R.layout.wa_page_input_rzm;
    }

    @Override
    public void initView() {
        super.initView();
        titleView = findViewById(R.id.tv_title);
        explainView = findViewById(R.id.tx_rzm_explain);

        codeInput = findViewById(R.id.edt_rzm);
        nextButton = findViewById(R.id.btn_next);
        codeHelper = new KeyboardHelper(codeInput);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                codeInput.invalidate();
                // Any length other than eight disables Next once the first code is stored, or at
                // any time in verifyOnly mode. During the first entry of the default flow the
                // button is left as it is. Clearing the field counts too, because clear() fires
                // this watcher with length 0.
                if (s.toString().length() != 8) {
                    if (!firstEntry || verifyOnly) {
                        nextButton.setEnabled(false);
                    }
                    return;
                }

                // Reaching eight characters on the first entry stores the code and switches to the
                // second entry before any animation runs. Edits made during the animation are
                // therefore treated as the second entry.
                if (firstEntry) {
                    firstCode = s.toString();
                    firstEntry = false;
                    if (verifyOnly){
                        //准备输入认证码校验
                        codeInput.refreshState();
                        codeHelper.hideKeyboard();
                        codeHelper.resetPasswordIcon();
                        nextButton.setEnabled(true);
                    } else{
                        playPopAnimation(new AnimationCallback() {
                            @Override
                            public void onAnimationDone() {
                                codeHelper.hideKeyboard();

                                titleView.setText("请再次输入认证码*");
                                nextButton.setVisibility(VISIBLE);

                                playSlideAnimation(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        // Clearing here fires the watcher with firstEntry already
                                        // false, which disables Next until the second code reaches
                                        // eight characters.
                                        codeInput.getText().clear();
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // Taps the field through AuthUtil once the field has slid
                                        // back into place, ready for the second entry.
                                        AuthUtil.simulateClick(codeInput);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                            }
                        });
                    }
                } else {
                    secondCode = s.toString();
                    codeInput.refreshState();
                    codeHelper.resetPasswordIcon();

                    nextButton.setEnabled(true);
                    codeHelper.hideKeyboard();
                }
            }
        };
        codeInput.addTextChangedListener(watcher);

        nextButton.setOnClickListener(this);
    }

    private void playSlideAnimation(Animation.AnimationListener listener) {
        // Slides the parent view down from one of its own heights above its place to its place,
        // over 400 ms. The page must have a parent View for this to work.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(400);
        animation.setAnimationListener(listener);

        View parent = (View) getParent();
        parent.startAnimation(animation);
    }

    private void playPopAnimation(AnimationCallback callback) {
        // Runs on the grandparent view, so the page must sit at least two View levels deep. The
        // callback is handed to CallbackAnimation, which decides when onAnimationDone runs.
        View container = (View) ((View) getParent()).getParent();

        CallbackAnimation animation = new CallbackAnimation();
        animation.setCallback(callback);
        container.startAnimation(animation);
    }

    private boolean verifyOnly;

    public void setBtnText(@StringRes int resId){
        nextButton.setText(resId);
    }

    public void setNextListener(Callback<String> listener) {
        this.nextListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_next) {
            codeHelper.hideKeyboard();
            if (verifyOnly){
                if (nextListener!=null){
                    // In verifyOnly mode the single stored code is reported. With no listener set,
                    // the tap only hides the keyboard.
                    nextListener.onResult(firstCode);
                }
            } else{
                // In this flow firstCode is set before Next can be enabled, so equals is called on
                // a non-null value; a null secondCode simply compares unequal.
                if (firstCode.equals(secondCode)) {
                    // Next is disabled before reporting, so a second tap cannot report the code
                    // twice.
                    nextButton.setEnabled(false);
                    finalCode = secondCode;
                    nextListener.onResult(finalCode);
                } else {
                    resetInput();
                    showMismatchDialog();
                }
            }
        }
    }

    private void showMismatchDialog() {
        MessageDialog dialog = new MessageDialog(getContext());
        dialog.setMessage("两次输入的认证码不一致，请重新输入");
        dialog.show();
    }

    /**
     * All state is reset inside the pop callback, after the animation. clear() runs while
     * firstEntry is still false, so its watcher call disables Next instead of starting a new first
     * entry.
     */
    private void resetInput() {
        playPopAnimation(new AnimationCallback() {
            @Override
            public void onAnimationDone() {
                codeInput.getText().clear();
                nextButton.setVisibility(GONE);

                firstEntry = true;
                firstCode = "";
                secondCode = "";
                finalCode = "";

                nextButton.setEnabled(false);
                codeHelper.resetPasswordIcon();
                codeInput.refreshState();
                playSlideAnimation(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        AuthUtil.simulateClick(codeInput);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        });
    }

    /**
     * Overrides the title text. In the default flow, the re-entry prompt replaces it after the
     * first code is entered.
     */
    public void setTips(String text){
        titleView.setText(text);
    }

}
