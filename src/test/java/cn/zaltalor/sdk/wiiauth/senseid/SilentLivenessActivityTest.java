/*
 * Tests SilentLivenessActivity without the SenseTime SDK's own setup. Tests take the private
 * livenessListener by reflection and call its callbacks the way the SDK would. Results are
 * observed through the activity's result code, isFinishing, the tipsView text and the static face
 * bytes in FaceImageHolder. setUp grants camera and storage permission and registers one front
 * camera at orientation 270, so the camera lookup succeeds unless a test clears it.
 */
package cn.zaltalor.sdk.wiiauth.senseid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;

import com.sensetime.senseid.sdk.liveness.silent.OnLivenessListener;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceOcclusion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Collections;


@RunWith(RobolectricTestRunner.class)
public class SilentLivenessActivityTest {

    @Before
    public void setUp() {
        // Without these grants creation finishes the activity with code 2, as the last test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        // FaceImageHolder is static, so a face left by an earlier test could otherwise satisfy the
        // checks.
        FaceImageHolder.setFaceImage(null);
    }

    /**
     * Resumed without the SDK's init (onPostCreate), so a test starts behind the licence by calling
     * the listener as the SDK would.
     */
    private static SilentLivenessActivity behindLicence() {
        return Robolectric.buildActivity(SilentLivenessActivity.class).create().start().resume().get();
    }

    private static OnLivenessListener listener(SilentLivenessActivity activity) {
        // The field is read by name, so renaming it breaks these tests.
        return ReflectionHelpers.getField(activity, "livenessListener");
    }

    @Test
    public void finishedDetectionCropsTheFaceTo150x200() {
        // A 640x480 JPEG frame, passed as the only image.
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        SilentLivenessActivity activity = behindLicence();
        OnLivenessListener listener = listener(activity);
        listener.onInitialized();
        // The face rect is 160 wide and 200 tall at (240, 140), while the kept face must decode to
        // 150 by 200.
        listener.onDetectOver(ResultCode.OK, null, Collections.singletonList(jpeg.toByteArray()), new Rect(240, 140, 400, 340));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        byte[] face = FaceImageHolder.getFaceImage();
        Bitmap cropped = BitmapFactory.decodeByteArray(face, 0, face.length);
        assertEquals(150, cropped.getWidth());
        assertEquals(200, cropped.getHeight());

        // without an image or a face rect the result is still OK, but no face is kept
        FaceImageHolder.setFaceImage(null);
        activity = behindLicence();
        // An empty image list and a null rect still give RESULT_OK, but nothing is stored.
        listener(activity).onDetectOver(ResultCode.OK, null, Collections.emptyList(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(FaceImageHolder.getFaceImage());
    }

    @Test
    public void statusTipsGoByPriorityAtMostEvery300ms() {
        SilentLivenessActivity activity = behindLicence();
        OnLivenessListener listener = listener(activity);
        // Lets 300 ms pass first, so the throttle window is open for the first update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        listener.onStatusUpdate(3, new FaceOcclusion(2, 0, 2, 0), 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请勿遮挡眉毛、鼻部", activity.tipsView.getText().toString());
        // This update falls inside the same 300 ms window, so the earlier tip stays.
        listener.onStatusUpdate(1, null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请勿遮挡眉毛、鼻部", activity.tipsView.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After another 300 ms the next update replaces the tip.
        listener.onStatusUpdate(2, null, -1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请远离一些", activity.tipsView.getText().toString());
    }

    @Test
    public void failuresComeBackAsResultCodes() {
        SilentLivenessActivity activity = behindLicence();
        // Each failure maps to its own code: a missing licence file gives 4, a timeout 6, a hack
        // verdict 7.
        listener(activity).onError(ResultCode.STID_E_LICENSE_FILE_NOT_FOUND);
        assertEquals(4, shadowOf(activity).getResultCode());
        activity = behindLicence();
        listener(activity).onDetectOver(ResultCode.STID_E_TIMEOUT, null, null, null);
        assertEquals(6, shadowOf(activity).getResultCode());
        activity = behindLicence();
        listener(activity).onDetectOver(ResultCode.STID_E_HACK, null, null, null);
        assertEquals(7, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // the camera: it stops before the preview, or there is none facing the configured way
        activity = behindLicence();
        // A camera error reported by the activity gives code 3.
        activity.onCameraError();
        assertEquals(3, shadowOf(activity).getResultCode());
        ShadowCamera.clearCameraInfo();
        // With no camera info registered, just creating and resuming the activity already yields
        // code 3.
        assertEquals(3, shadowOf(behindLicence()).getResultCode());

        // no camera/storage permission
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Only create() runs; the denied permission is caught there, so the activity is already
        // finishing with code 2.
        activity = Robolectric.buildActivity(SilentLivenessActivity.class).create().get();
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
