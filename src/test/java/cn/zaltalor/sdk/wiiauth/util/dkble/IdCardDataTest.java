/*
 * Checks that IdCardData, given the raw bytes of an IdCard built from nine fields in the card's
 * fixed-width order, yields each field trimmed back to its text and the sex and nation codes as
 * names. It also checks that the portrait comes back as a 102 by 126 bitmap. Robolectric supplies
 * the application context that the constructor takes.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zaltalor.stubs.dkble.IdCard;

@RunWith(RobolectricTestRunner.class)
public class IdCardDataTest {

    @Test
    public void parsesFixedWidthFieldsCodesAndPortrait() throws Exception {
        byte[] raw = new IdCard("张三", "2", "01", "19491231", "北京市西城区某某路 1 号", "11010519491231002X",
                "北京市公安局西城分局", "20200101", "长期").data;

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
    }
}
