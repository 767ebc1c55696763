/*
 * An image view whose measured height always comes from the width it is given, so it ignores the
 * height the parent offers.
 */
package cn.zaltalor.live.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MaskImageView extends AppCompatImageView {

    public MaskImageView(Context context) {
        super(context);
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度按宽高比 3:4 由宽度计算
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Dividing by 0.75 makes the height four thirds of the width, so a width of 300 px gives
        // 400 px. EXACTLY forces that height.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / 0.75), MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
