/*
 * Draws a grey full ring, then a blue arc from the top, clockwise, covering progress/max of the
 * ring, with the progress number centred inside. Each setter triggers a redraw.
 */
package cn.zaltalor.live.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条：环的弧长为 progress / max，中间显示 progress（动作倒计时的秒数）.
 */
public class RoundProgressBarWidth extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public RoundProgressBarWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        // A max below 1 becomes 1, so onDraw never divides by zero.
        this.max = Math.max(max, 1);
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped to the range 0 to the max set at this moment.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float ringWidth = getWidth() / 12f;
        float half = Math.min(getWidth(), getHeight()) / 2f;
        // Example: a 120×120 view has a ring width of 10 and half of 60, so the oval spans 5 to
        // 115 and the stroke fits inside the square.
        oval.set(getWidth() / 2f - half + ringWidth / 2, getHeight() / 2f - half + ringWidth / 2,
                getWidth() / 2f + half - ringWidth / 2, getHeight() / 2f + half - ringWidth / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.parseColor("#1E88E5"));
        // The arc starts at 12 o'clock. Progress 6 of max 8 sweeps 270 degrees.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(half);
        paint.setTextAlign(Paint.Align.CENTER);
        // Subtracting half of descent plus ascent puts the text's vertical middle on the view's
        // centre.
        canvas.drawText(String.valueOf(progress), getWidth() / 2f, getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
