/*
 * Shows the outcome of an authentication as a result seal image and up to five label/status rows,
 * with one method per authentication variant (22, 66 and its two combinations, 79). Each method
 * sets the row labels and visibility, then reads a result string in which each character is '0'
 * when its check passed; a null or empty string marks every shown row as failed. Only failures are
 * written: a failed row gets the failure text and the default text colour, and the seal switches
 * to the fail image, while passing rows keep what the layout gave them. initView must run before
 * any of these methods, because it binds the views and loads the colour.
 */
package cn.zaltalor.sdk.wiiauth.page;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.base.BasePage;

public class AuthResultPage extends BasePage {

    private final String successText = "成功";
    private final String failText = "失败";

    Button actionButton;

    TextView firstLabel;
    TextView secondLabel;
    TextView thirdLabel;
    TextView forthLabel;
    TextView fifthLabel;

    TextView firstStatus;
    TextView secondStatus;
    TextView thirdStatus;
    TextView forthStatus;
    TextView fifthStatus;

    ImageView resultImage;
    RelativeLayout contentLayout;
    /**
     * Loaded once in initView from the default text colour resource, then applied to every row
     * marked as failed.
     */
    private int textColor;

    public AuthResultPage(Context context) {
        super(context);
    }

    public AuthResultPage(Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AuthResultPage(Context context, @Nullable AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }


    @Override
    public int getInflateView() {
        return R.layout.wa_page_auth_result;
    }

    @Override
    public void initView() {
        super.initView();
        actionButton = findViewById(R.id.btn);

        firstLabel = findViewById(R.id.tx_first);
        secondLabel = findViewById(R.id.tx_second);
        thirdLabel = findViewById(R.id.tx_third);
        forthLabel = findViewById(R.id.tx_forth);
        fifthLabel = findViewById(R.id.tx_fifth);

        firstStatus = findViewById(R.id.tv_first);
        secondStatus = findViewById(R.id.tv_second);
        thirdStatus = findViewById(R.id.tv_third);
        forthStatus = findViewById(R.id.tv_forth);
        fifthStatus = findViewById(R.id.tv_fifth);

        resultImage = findViewById(R.id.img_result);
        contentLayout = findViewById(R.id.layout_content);

        textColor = ContextCompat.getColor(getContext(), R.color.wa_text_default);
    }


    /**
     * Three-row result. A non-empty resStr needs at least three characters, or charAt throws
     * StringIndexOutOfBoundsException. Rows are not mapped one-to-one: row one fails only when
     * characters 1 and 2 both fail, row two follows character 2, row three follows character 1,
     * and character 0 affects only the seal. Example: "010" switches the seal to fail and marks
     * only row three.
     */
    public void setAuth22Result(String resStr) {
        firstLabel.setText("实名校验");
        secondLabel.setText("认证码校验");
        thirdLabel.setText("人像比对");

        if (TextUtils.isEmpty(resStr)) {
            resultImage.setImageResource(R.drawable.img_seal_fail);

            firstStatus.setTextColor(textColor);
            firstStatus.setText(failText);

            secondStatus.setTextColor(textColor);
            secondStatus.setText(failText);

            thirdStatus.setTextColor(textColor);
            thirdStatus.setText(failText);

            return;
        }

        // each character of resStr is '0' when the matching check passed
        boolean result1 = resStr.charAt(0) == '0';
        boolean result2 = resStr.charAt(1) == '0';
        boolean result3 = resStr.charAt(2) == '0';

        // Any failed character, including character 0, switches the seal to the fail image.
        if (!result1 || !result2 || !result3) {
            resultImage.setImageResource(R.drawable.img_seal_fail);
        }

        if (!result2 && !result3) {
            firstStatus.setTextColor(textColor);
            firstStatus.setText(failText);
        }

        if (!result3) {
            secondStatus.setTextColor(textColor);
            secondStatus.setText(failText);
        }

        if (!result2) {
            thirdStatus.setTextColor(textColor);
            thirdStatus.setText(failText);
        }
    }

    /**
     * Two-row result: rows one and two follow characters 0 and 1 directly, and row three is
     * hidden. A non-empty resStr needs at least two characters. Example: "10" marks row one as
     * failed and leaves row two as laid out.
     */
    public void setAuth66Result(String resStr) {
        thirdLabel.setVisibility(GONE);
        thirdStatus.setVisibility(GONE);

        firstLabel.setText("实名校验");
        secondLabel.setText("人像校验");

        if (TextUtils.isEmpty(resStr)) {
            resultImage.setImageResource(R.drawable.img_seal_fail);

            firstStatus.setTextColor(textColor);
            firstStatus.setText(failText);

            secondStatus.setTextColor(textColor);
            secondStatus.setText(failText);

            return;
        }

        boolean result1 = resStr.charAt(0) == '0';
        boolean result2 = resStr.charAt(1) == '0';

        if (!result1 || !result2) {
            resultImage.setImageResource(R.drawable.img_seal_fail);
        }

        if (!result1) {
            firstStatus.setTextColor(textColor);
            firstStatus.setText(failText);
        }

        if (!result2) {
            secondStatus.setTextColor(textColor);
            secondStatus.setText(failText);
        }
    }

    /**
     * Shows only rows one and five. It hides rows two to four and forces rows one and five
     * visible, so the page is correct even after another method changed visibility. Character 0
     * drives row one and character 1 drives row five; a non-empty resStr needs at least two
     * characters.
     */
    public void setAuth66InputAndPicture(String resStr) {
        firstLabel.setText("实名校验");
        fifthLabel.setText("人像比对");

        secondLabel.setVisibility(GONE);
        secondStatus.setVisibility(GONE);

        thirdLabel.setVisibility(GONE);
        thirdStatus.setVisibility(GONE);

        forthLabel.setVisibility(GONE);
        forthStatus.setVisibility(GONE);

        fifthLabel.setVisibility(View.VISIBLE);
        fifthStatus.setVisibility(View.VISIBLE);

        firstLabel.setVisibility(View.VISIBLE);
        firstStatus.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(resStr)) {
            resultImage.setImageResource(R.drawable.img_seal_fail);
            firstStatus.setTextColor(textColor);
            firstStatus.setText(failText);

            fifthStatus.setTextColor(textColor);
            fifthStatus.setText(failText);

            return;
        }

        boolean result1 = resStr.charAt(0) == '0';
        boolean result2 = resStr.charAt(1) == '0';

        if (!result1 || !result2) {
            resultImage.setImageResource(R.drawable.img_seal_fail);
        }

        if (!result1) {
            firstStatus.setTextColor(textColor);
            firstStatus.setText(failText);
        }

        if (!result2) {
            fifthStatus.setTextColor(textColor);
            fifthStatus.setText(failText);
        }
    }

    /**
     * Shows rows one, four and five. Character 0 drives row one and character 1 drives row four.
     * Row five gets a label but is never marked as failed here, not even when resStr is empty.
     */
    public void setAuth66DecAndPicture(String resStr) {
        firstLabel.setText("实名校验");
        forthLabel.setText("人像比对");
        fifthLabel.setText("身份证识别");

        firstLabel.setVisibility(View.VISIBLE);
        firstStatus.setVisibility(View.VISIBLE);

        secondLabel.setVisibility(GONE);
        secondStatus.setVisibility(GONE);

        thirdLabel.setVisibility(GONE);
        thirdStatus.setVisibility(GONE);

        forthLabel.setVisibility(View.VISIBLE);
        forthStatus.setVisibility(View.VISIBLE);

        fifthLabel.setVisibility(View.VISIBLE);
        fifthStatus.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(resStr)) {
            resultImage.setImageResource(R.drawable.img_seal_fail);
            forthStatus.setTextColor(textColor);
            forthStatus.setText(failText);

            firstStatus.setTextColor(textColor);
            firstStatus.setText(failText);
            return;
        }

        boolean result1 = resStr.charAt(0) == '0';
        boolean result2 = resStr.charAt(1) == '0';

        if (!result1 || !result2) {
            resultImage.setImageResource(R.drawable.img_seal_fail);
        }

        if (!result1) {
            firstStatus.setTextColor(textColor);
            firstStatus.setText(failText);
        }

        if (!result2) {
            forthStatus.setTextColor(textColor);
            forthStatus.setText(failText);
        }

    }

    /**
     * Three-row result that uses the crossed mapping of the 22 variant for rows two and three (row
     * two follows character 2, row three follows character 1). Row one follows character 0
     * directly. A non-empty resStr needs at least three characters, since all three are read
     * before any test.
     */
    public void setAuth79Result(String resStr) {
        firstLabel.setText("身份证识别");
        secondLabel.setText("网证及认证码校验");
        thirdLabel.setText("人像比对");

        if (TextUtils.isEmpty(resStr)) {
            resultImage.setImageResource(R.drawable.img_seal_fail);

            firstStatus.setTextColor(textColor);
            firstStatus.setText(failText);

            secondStatus.setTextColor(textColor);
            secondStatus.setText(failText);

            thirdStatus.setTextColor(textColor);
            thirdStatus.setText(failText);
            return;
        }

        boolean result1 = resStr.charAt(0) == '0';
        boolean result2 = resStr.charAt(1) == '0';
        boolean result3 = resStr.charAt(2) == '0';

        // A leading '4' overrides the per-character checks and fails all three rows. It is tested
        // before the general case, which would otherwise fail only row one. Example: "400" fails
        // every row here, but would fail only row one below.
        if (resStr.charAt(0) == '4') {
            resultImage.setImageResource(R.drawable.img_seal_fail);
            firstStatus.setText(failText);
            firstStatus.setTextColor(textColor);

            secondStatus.setText(failText);
            secondStatus.setTextColor(textColor);

            thirdStatus.setText(failText);
            thirdStatus.setTextColor(textColor);
            return;
        }

        if (!result1 || !result2 || !result3) {
            resultImage.setImageResource(R.drawable.img_seal_fail);
        }

        if (!result1) {
            firstStatus.setTextColor(textColor);
            firstStatus.setText(failText);
        }

        if (!result3) {
            secondStatus.setTextColor(textColor);
            secondStatus.setText(failText);
        }

        if (!result2) {
            thirdStatus.setTextColor(textColor);
            thirdStatus.setText(failText);
        }
    }

    public void setBtnText(@StringRes int resId) {
        actionButton.setText(resId);
    }

    /**
     * Wraps the listener so the button disables itself before delegating, which makes a second tap
     * do nothing until something re-enables the button. A null listener leaves any listener
     * already on the button in place.
     */
    public void setBtnListener(final OnClickListener listener) {
        if (listener != null) {
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setEnabled(false);
                    listener.onClick(v);
                }
            });
        }
    }
}
