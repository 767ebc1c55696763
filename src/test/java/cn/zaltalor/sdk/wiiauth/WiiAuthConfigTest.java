/*
 * Checks that the liveness timeout setter raises values below 3000 ms to 3000 and keeps larger
 * values.
 */
package cn.zaltalor.sdk.wiiauth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WiiAuthConfigTest {

    @Test
    public void lvdtTimeoutIsAtLeastThreeSeconds() {
        WiiAuthConfig.getConfig().setLvdtTimeout(1000);
        assertEquals(3000, WiiAuthConfig.getLvdtTimeout());
        WiiAuthConfig.getConfig().setLvdtTimeout(12000);
        assertEquals(12000, WiiAuthConfig.getLvdtTimeout());
        // The config is shared and static, so it is set to 8000 afterwards and later tests in the
        // same JVM do not see 12000.
        WiiAuthConfig.getConfig().setLvdtTimeout(8000);
    }
}
