/*
 * Carries the parameters of one authentication request: a certificate token and its signature,
 * identity fields, an integer mode and an operation type string. It implements Parcelable so it
 * can be passed between Android components. writeToParcel writes the fields in a fixed order, and
 * the Parcel constructor, reached through CREATOR, reads them back in that same order.
 * AuthRequests reads only the mode, the token and the signature when it builds an application
 * request.
 */
package cn.zaltalor.sdk.wiiauth.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AuthRequestContent implements Parcelable {
    /**
     * Intended values for operationType; setOperationType does not check its argument against
     * them.
     */
    public static final String OPERATION_DECODE_TAKE_PHOTO = "OPERATION_DECODE_TAKE_PHOTO";
    public static final String OPERATION_INPUT_LIVENESS = "OPERATION_INPUT_LIVENESS";
    public static final String OPERATION_INPUT_TAKE_PHOTO = "OPERATION_INPUT_TAKE_PHOTO";

    public String getCertToken() {
        return certToken;
    }

    public void setCertToken(String certToken) {
        this.certToken = certToken;
    }

    public String getCertTokenSignature() {
        return certTokenSignature;
    }

    public void setCertTokenSignature(String certTokenSignature) {
        this.certTokenSignature = certTokenSignature;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getIdEndDate() {
        return idEndDate;
    }

    public void setIdEndDate(String idEndDate) {
        this.idEndDate = idEndDate;
    }

    public String getIdNum() {
        return idNum;
    }

    public void setIdNum(String idNum) {
        this.idNum = idNum;
    }

    public String getIdStartDate() {
        return idStartDate;
    }

    public void setIdStartDate(String idStartDate) {
        this.idStartDate = idStartDate;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    /**
     * Has no members and only SOURCE retention, so it is discarded at compile time and constrains
     * nothing at runtime.
     */
    @SuppressWarnings("WeakerAccess")
    @Retention(RetentionPolicy.SOURCE)
    public @interface OperationType {
    }

    private String certToken;
    private String certTokenSignature;
    private String fullName;
    private String idEndDate;
    private String idNum;
    private String idStartDate;
    /**
     * Copied unchanged into the authMode of application requests built by AuthRequests.
     */
    private int mode;
    private String operationType;

    public AuthRequestContent() {

    }

    /**
     * Must read in exactly the order writeToParcel writes; swapping two reads would put each value
     * into the wrong field, and the int read would shift every later string.
     */
    protected AuthRequestContent(Parcel in) {
        certToken = in.readString();
        certTokenSignature = in.readString();
        fullName = in.readString();
        idEndDate = in.readString();
        idNum = in.readString();
        idStartDate = in.readString();
        mode = in.readInt();
        operationType = in.readString();
    }

    /**
     * Parcelable looks up this static field by name to rebuild instances and arrays.
     */
    public static final Creator<AuthRequestContent> CREATOR = new Creator<AuthRequestContent>() {
        @Override
        public AuthRequestContent createFromParcel(Parcel in) {
            return new AuthRequestContent(in);
        }

        @Override
        public AuthRequestContent[] newArray(int size) {
            return new AuthRequestContent[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Strings may be null here; the read side gets them back as null.
        parcel.writeString(certToken);
        parcel.writeString(certTokenSignature);
        parcel.writeString(fullName);
        parcel.writeString(idEndDate);
        parcel.writeString(idNum);
        parcel.writeString(idStartDate);
        parcel.writeInt(mode);
        parcel.writeString(operationType);
    }

}
