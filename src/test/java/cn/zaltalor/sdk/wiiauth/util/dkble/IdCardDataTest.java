package cn.zaltalor.sdk.wiiauth.util.dkble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class IdCardDataTest {

    /** The decoding server's card data: lengths, 128 fixed-width UTF-16LE characters, then a PNG. */
    public static byte[] rawCard(String name, String idNum, String idEndDate) {
        String text = pad(name, 15) + "2" + "01" + "19491231" + pad("北京市西城区某某路 1 号", 35) + idNum
                + pad("北京市公安局西城分局", 15) + "20200101" + pad(idEndDate, 8) + pad("", 18);
        byte[] chars = text.getBytes(StandardCharsets.UTF_16LE);
        Bitmap photo = Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(chars.length >> 8);
        raw.write(chars.length);
        raw.write(png.size() >> 8);
        raw.write(png.size());
        raw.write(chars, 0, chars.length);
        raw.write(png.toByteArray(), 0, png.size());
        return raw.toByteArray();
    }

    private static String pad(String s, int width) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < width) sb.append(' ');
        return sb.toString();
    }

    @Test
    public void parsesFixedWidthFieldsCodesAndPortrait() {
        byte[] raw = rawCard("张三", "11010519491231002X", "长期");
        assertEquals(256, ((raw[0] & 0xFF) << 8) | (raw[1] & 0xFF));

        IdCardData data = new IdCardData(raw, RuntimeEnvironment.getApplication());

        assertEquals("张三", data.fullName);
        assertEquals("女", data.sex);
        assertEquals("汉", data.nation);
        assertEquals("19491231", data.birthDate);
        assertEquals("北京市西城区某某路 1 号", data.address);
        assertEquals("11010519491231002X", data.idNum);
        assertEquals("北京市公安局西城分局", data.department);
        assertEquals("20200101", data.idStartDate);
        assertEquals("长期", data.idEndDate);
        assertNotNull(data.readImage);
        assertEquals(102, data.readImage.getWidth());
        assertEquals(126, data.readImage.getHeight());
        assertTrue(data.toString().contains("idNum=11010519491231002X"));
    }
}
