package cn.zaltalor.sdk.wiiauth.util.dkble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.charset.StandardCharsets;

/**
 * 身份证信息：解析云解码返回的原始数据。
 * Layout: text length T and photo length P (big-endian 16-bit each), T bytes of UTF-16LE text in
 * fixed-width fields (characters: name 15, sex 1, nation 2, birth 8, address 35, id number 18,
 * department 15, start 8, end 8, then reserved), then P bytes of the card's portrait.
 */
public class IdCardData {
    private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依",
            "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山",
            "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉",
            "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂",
            "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    public String fullName;
    public String sex;
    public String nation;
    public String birthDate;
    public String address;
    public String idNum;
    public String department;
    public String idStartDate;
    public String idEndDate;
    /**
     * The card's portrait, or null when it does not decode.
     */
    public Bitmap readImage;

    /**
     * @param raw     the decoded card data laid out as above
     * @param context the reading screen (parsing needs nothing from it)
     */
    public IdCardData(byte[] raw, Context context) {
        int textLength = ((raw[0] & 0xFF) << 8) | (raw[1] & 0xFF);
        int photoLength = ((raw[2] & 0xFF) << 8) | (raw[3] & 0xFF);
        String text = new String(raw, 4, textLength, StandardCharsets.UTF_16LE);

        fullName = field(text, 0, 15);
        String sexCode = field(text, 15, 1);
        sex = "1".equals(sexCode) ? "男" : "2".equals(sexCode) ? "女" : sexCode;
        String nationCode = field(text, 16, 2);
        nation = nationName(nationCode);
        birthDate = field(text, 18, 8);
        address = field(text, 26, 35);
        idNum = field(text, 61, 18);
        department = field(text, 79, 15);
        idStartDate = field(text, 94, 8);
        idEndDate = field(text, 102, 8);

        if (photoLength > 0 && raw.length >= 4 + textLength + photoLength) {
            readImage = BitmapFactory.decodeByteArray(raw, 4 + textLength, photoLength);
        }
    }

    private static String field(String text, int start, int length) {
        if (start >= text.length()) {
            return "";
        }
        return text.substring(start, Math.min(text.length(), start + length)).trim();
    }

    private static String nationName(String code) {
        try {
            int index = Integer.parseInt(code);
            if (index >= 1 && index <= NATIONS.length) {
                return NATIONS[index - 1];
            }
        } catch (NumberFormatException e) {
            // not a numeric code: kept as it is
        }
        return code;
    }

    @Override
    public String toString() {
        return "IdCardData{fullName=" + fullName
                + ", sex=" + sex
                + ", nation=" + nation
                + ", birthDate=" + birthDate
                + ", address=" + address
                + ", idNum=" + idNum
                + ", department=" + department
                + ", idStartDate=" + idStartDate
                + ", idEndDate=" + idEndDate
                + ", readImage=" + (readImage == null ? "null" : readImage.getWidth() + "x" + readImage.getHeight())
                + "}";
    }
}
