/*
 * Stand-in for the device's real clock under SystemClock.sleep: Robolectric's paused clock only
 * advances its fake time, so a worker thread that sleeps while waiting for a BLE advertisement
 * never waits. This shadow sleeps for real, then advances the fake clock as Robolectric does.
 * Enable it in a test with @Config(shadows = ShadowRealSleepClock.class).
 */
package cn.zaltalor.stubs.shadow;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class ShadowRealSleepClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
