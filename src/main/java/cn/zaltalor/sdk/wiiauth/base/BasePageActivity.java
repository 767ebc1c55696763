/*
 * Shared frame for multi-step authentication activities: a title bar, a back button and a
 * container that holds one BasePage at a time. BaseActivity runs the layout, initData and
 * initViews, then this onCreate calls initListeners, so listeners can use the views found in
 * initViews. switchPage swaps pages and reports each shown page to onPageShown. startLiveness
 * launches one of two liveness engines. The cloudWalk path reports back through onLivenessPassed
 * or onLivenessFailed, and the senseTime path through an activity result with request code 60.
 */
package cn.zaltalor.sdk.wiiauth.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cn.zaltalor.live.LiveActivity;
import cn.zaltalor.live.LiveConfig;
import cn.zaltalor.sdk.wiiauth.R;
import cn.zaltalor.sdk.wiiauth.WiiAuthConfig;
import cn.zaltalor.sdk.wiiauth.consts.LiveConst;
import cn.zaltalor.sdk.wiiauth.consts.StoragePaths;
import cn.zaltalor.sdk.wiiauth.consts.TokenHolder;
import cn.zaltalor.sdk.wiiauth.senseid.SilentLivenessActivity;
import cn.zaltalor.sdk.wiiauth.util.SharedPrefs;
import cn.zaltalor.sdk.wiiauth.widget.MessageDialog;
import cn.zaltalor.sdk.wiiauth.widget.TitleBar;

/**
 * 分页式认证流程的基类：标题栏（步骤）、返回按钮和页面区域。
 * 子类按 initData（参数）、initViews（视图）、initListeners（监听与启动）的顺序初始化。
 */
public abstract class BasePageActivity extends BaseActivity {
    /**
     * The answer to the permission request from checkPermissions arrives in
     * onRequestPermissionsResult with this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    protected TitleBar titleBar;
    private View backView;
    private ViewGroup pageContainer;

    public interface OnFinishedCallback {
        void onFinished();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initListeners();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wa_activity_base_page;
    }

    /**
     * Subclasses that override initViews must call super. Otherwise titleBar, backView and
     * pageContainer stay null, and setBackListener and switchPage throw.
     */
    @Override
    public void initViews() {
        titleBar = findViewById(R.id.title_bar);
        backView = findViewById(R.id.navbar_back);
        pageContainer = findViewById(R.id.page_container);
    }

    public void initListeners() {
    }

    protected void setBackListener(View.OnClickListener listener) {
        backView.setOnClickListener(listener);
    }

    protected void showPage(BasePage page) {
        switchPage(page, false);
    }

    protected void switchPage(BasePage page, boolean animate) {
        // Removing all views first keeps exactly one page in the container.
        pageContainer.removeAllViews();
        pageContainer.addView(page);
        if (animate) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(300);
            page.startAnimation(fadeIn);
        }
        onPageShown(page);
    }

    protected void switchPageWithCallback(BasePage page, boolean animate, OnFinishedCallback callback) {
        switchPage(page, animate);
        if (callback != null) {
            // The callback runs right after switchPage returns, not when the fade-in ends.
            callback.onFinished();
        }
    }

    /**
     * 页面显示后回调，子类据此更新标题栏步骤状态。
     */
    public void onPageShown(BasePage page) {
    }

    /**
     * 检查权限；缺少的权限会向用户申请，此时返回 false。
     */
    protected boolean checkPermissions(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // An empty argument list, or all permissions already granted, returns true without asking.
        if (missing.isEmpty()) {
            return true;
        }
        // Only the missing permissions are requested. The caller must try again once the user has
        // answered.
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        return false;
    }

    protected void showDialog(String message, String title, View.OnClickListener listener) {
        MessageDialog dialog = new MessageDialog(this);
        // A null title leaves the dialog's own title unchanged.
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setConfirmListener(listener);
        dialog.show();
    }

    /**
     * 按活体类型启动活体检测。cloudWalk 经 LiveConfig 的回调返回结果；senseTime 以请求码 60 返回，
     * 人脸图片在 FaceImageHolder 中。
     */
    protected void startLiveness() {
        if (LiveConst.SENSE_TIME_TYPE.equals(WiiAuthConfig.getLiveType())) {
            File licDir = new File(StoragePaths.sensetimeDir);
            licDir.mkdirs();
            String license = SharedPrefs.getDefault().getString("LicenseStr");
            // The path is built by plain concatenation, so StoragePaths.sensetimeDir must end with
            // a separator. A missing licence string writes an empty file.
            try (FileOutputStream out = new FileOutputStream(StoragePaths.sensetimeDir + "Wa_SenseID_Liveness.lic")) {
                out.write(license == null ? new byte[0] : license.getBytes());
            } catch (IOException e) {
                // A failed write is only printed, and the liveness activity still starts.
                e.printStackTrace();
            }
            startActivityForResult(new Intent(this, SilentLivenessActivity.class), 60);
        } else {
            // Truncates the millisecond timeout to whole seconds; for example, 8500 ms gives an
            // 8-second countdown per action.
            LiveConfig.timerCount = (int) (WiiAuthConfig.getLvdtTimeout() / 1000);
            LiveConfig.mFrontLiveCallback = new LiveConfig.FrontLiveCallback() {
                @Override
                public void onFrontLivenessFinished(byte[] bestFaceData, byte[] clipBestFaceData, boolean isLivePass) {
                    if (isLivePass) {
                        // The argument order is swapped here: the clipped face goes out as avatar
                        // and the full best face as bestImage.
                        onLivenessPassed(clipBestFaceData, bestFaceData);
                    } else {
                        onLivenessFailed();
                    }
                }
            };
            Intent intent = new Intent(this, LiveActivity.class);
            intent.putExtra("lic_key", TokenHolder.getToken());
            startActivity(intent);
        }
    }

    public void onLivenessFailed() {
        // The default reaction to a failed cloudWalk check is only to hide the loading dialog.
        hideLoading();
    }

    public void onLivenessPassed(byte[] avatar, byte[] bestImage) {
    }

    public void onMessage(String msg) {
    }
}
