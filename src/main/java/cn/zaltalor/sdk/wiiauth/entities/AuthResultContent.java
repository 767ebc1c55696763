package cn.zaltalor.sdk.wiiauth.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result every flow broadcasts: the request's cert token, the result code and, where the
 * sender has one, a message (e.g. the server's retMessage).
 */
public class AuthResultContent implements Parcelable {
    private String certToken;
    private int retCode;
    private String retMessage;

    public AuthResultContent(String certToken, int retCode, String retMessage) {
        this.certToken = certToken;
        this.retCode = retCode;
        this.retMessage = retMessage;
    }

    public String getCertToken() {
        return certToken;
    }

    public int getRetCode() {
        return retCode;
    }

    public String getRetMessage() {
        return retMessage;
    }

    /**
     * Read order must match writeToParcel field for field.
     */
    protected AuthResultContent(Parcel in) {
        certToken = in.readString();
        retCode = in.readInt();
        retMessage = in.readString();
    }

    public static final Creator<AuthResultContent> CREATOR = new Creator<AuthResultContent>() {
        @Override
        public AuthResultContent createFromParcel(Parcel in) {
            return new AuthResultContent(in);
        }

        @Override
        public AuthResultContent[] newArray(int size) {
            return new AuthResultContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(certToken);
        parcel.writeInt(retCode);
        parcel.writeString(retMessage);
    }
}
