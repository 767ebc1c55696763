/*
 * Static holder for the latest cropped face JPEG; only this package can write it, and any code can
 * read it.
 */
package cn.zaltalor.sdk.wiiauth.senseid;

public final class FaceImageHolder {

    private static byte[] faceImage;

    public static byte[] getFaceImage() {
        return faceImage;
    }

    static void setFaceImage(byte[] faceImage) {
        FaceImageHolder.faceImage = faceImage;
    }

}
