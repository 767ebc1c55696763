/*
 * Page shown after a successful liveness check; it decodes the returned image bytes and displays
 * them in its result view.
 */
package cn.zaltalor.sdk.wiiauth.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.base.BasePage;

public class LvdtSuccPage extends BasePage {

    private ImageView resultImage;

    public LvdtSuccPage(Context context) {
        super(context);
    }

    public LvdtSuccPage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LvdtSuccPage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getInflateView() {
        return R.layout.wa_page_lvdt_succ;
    }

    @Override
    public void initView() {
        super.initView();
        resultImage = findViewById(R.id.pic_result);
    }

    /**
     * 设置头像
     */
    public void setAvatar(byte[] avatar) {
        // The avatar must be non-null, because its length is read here; bytes that BitmapFactory
        // cannot decode give a null bitmap, which leaves the image view empty.
        Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
        resultImage.setImageBitmap(bitmap);
    }
}
