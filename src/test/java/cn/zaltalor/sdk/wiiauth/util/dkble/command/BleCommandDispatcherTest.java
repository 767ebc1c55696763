/*
 * Drives BleCommandDispatcher against an IdCardReader on Robolectric's Bluetooth shadows. The
 * dispatcher connects by address, the reader pushes framed replies as 20-byte notifications, and
 * each test checks which callback sees what. Replies are handled on the reader's own thread, so
 * events is a synchronized list. push waits until the dispatcher has handled the bytes, so the
 * asserts that follow see the result.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.zaltalor.sdk.wiiauth.util.dkble.card.Iso14443bCard;
import cn.zaltalor.sdk.wiiauth.util.dkble.frame.AuthFrame;
import cn.zaltalor.sdk.wiiauth.util.dkble.frame.BleFrame;
import cn.zaltalor.sdk.wiiauth.util.dkble.frame.ChallengeFrame;
import cn.zaltalor.sdk.wiiauth.util.dkble.frame.DataFrame;
import cn.zaltalor.sdk.wiiauth.util.dkble.frame.ResultFrame;
import cn.zaltalor.sdk.wiiauth.util.dkble.frame.SignFrame;
import cn.zaltalor.sdk.wiiauth.util.dkble.frame.TimeFrame;
import cn.zaltalor.stubs.dkble.IdCardReader;

@RunWith(RobolectricTestRunner.class)
public class BleCommandDispatcherTest {
    private static final String ADDRESS = "C4:7F:51:00:15:01";
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private IdCardReader reader;
    private BleCommandDispatcher dispatcher;

    @Before
    public void setUp() {
        // The reader holds no card, so any request the dispatcher sends it is answered with status
        // 1 and no data, except a find command.
        reader = new IdCardReader(ADDRESS, null);
        dispatcher = new BleCommandDispatcher(RuntimeEnvironment.getApplication());
        dispatcher.setCommandCallback(new BleCommandCallback() {
            @Override
            public void onFrame(boolean result, int frame, byte[] payload, byte[] policy) {
                events.add("frame " + result + " " + frame + " " + Arrays.toString(payload) + " " + Arrays.toString(policy));
            }

            @Override
            public void onFlag(boolean result) {
                events.add("flag " + result);
            }

            @Override
            public void onStatus(boolean result) {
                events.add("status " + result);
            }
        });
    }

    /**
     * Polls up to 500 times at 10 ms each, about five seconds, for the connection flag. It then
     * requires that flag to be the only event so far and clears the list for the test body.
     */
    private void connect() throws Exception {
        dispatcher.connect(ADDRESS);
        for (int i = 0; i < 500 && !events.contains("flag true"); i++) {
            Thread.sleep(10);
        }
        assertEquals(Collections.singletonList("flag true"), events);
        events.clear();
    }

    /**
     * Each int is cut to its low byte, so 0xA4 or a char such as 'O' can be passed as is.
     */
    private void reply(int command, int status, int... data) throws Exception {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        reader.push(BleCommandCodec.build((byte) command, (byte) status, bytes));
    }

    @Test
    public void eachFrameTypeIsSplitIntoPayloadAndPolicyAndHandedOn() throws Exception {
        connect();
        // Each row holds the reply data, whose first byte picks the frame type, then the class
        // getFrame should return and the expected payload and policy.
        Object[][] cases = {
                {new int[]{1, 1, 2, 3, 4, 5, 6, 7, 8}, AuthFrame.class, "[1, 2, 3, 4] [5, 6, 7, 8]"},
                {new int[]{4, 1, 2, 3, 4}, DataFrame.class, "[1, 2, 3, 4] []"},
                {new int[]{5, 1, 2, 3, 4, 5, 6, 7, 8, 9}, ChallengeFrame.class, "[1, 2, 3, 4, 5, 6, 7, 8] [0]"},
                {new int[]{6, 1, 2, 3, 4, 5, 6, 7, 8, 9}, ResultFrame.class, "[1, 2, 3, 4, 5, 6, 7] [8, 9]"},
                {new int[]{7, 1, 2, 3, 4, 5, 6, 7}, SignFrame.class, "[1, 2, 3, 4, 5, 6, 7] []"},
                {new int[]{2, 0x50, 1, 2}, Iso14443bCard.class, "[0, 0, 0, 0] [80, 1, 2]"},
                {new int[]{3, 9, 9}, TimeFrame.class, "[0, 0, 0, 0] [9, 9]"},
        };
        for (Object[] c : cases) {
            int type = ((int[]) c[0])[0];
            events.clear();
            reply(0x63, 0, (int[]) c[0]);
            // The type byte is left out of the split. Type 1 with eight bytes gives four and four,
            // type 6 with nine gives seven and two, and types 2 and 3 keep a zero four-byte
            // payload with every byte in policy.
            BleFrame frame = (BleFrame) dispatcher.getFrame();
            assertEquals(c[1], frame.getClass());
            assertEquals(c[2], Arrays.toString(frame.payload) + " " + Arrays.toString(frame.policy));
            assertEquals(Collections.singletonList("frame true " + type + " " + c[2]), events);
            // After the type-6 frame, statusFrame must share that very payload array. For every
            // other type statusFrame must be null, and since types 7, 2 and 3 follow type 6, a
            // later frame is expected to clear it again.
            assertSame(type == 6 ? frame.payload : null, type == 6 ? dispatcher.statusFrame.payload : dispatcher.statusFrame);
        }
        // 未知帧类型：只报一次失败
        events.clear();
        reply(0x63, 0, 9, 1, 2);
        assertNull(dispatcher.getFrame());
        assertEquals(Collections.singletonList("frame false 9 null null"), events);
        // 长度不够或校验错：拒收，旧帧也不再可见
        events.clear();
        reply(0x63, 0, 5, 1, 2);
        assertNull(dispatcher.getFrame());
        byte[] corrupt = BleCommandCodec.build((byte) 0x63, (byte) 0, new byte[]{1, 1, 2, 3, 4});
        corrupt[corrupt.length - 1] ^= 1;
        reader.push(corrupt);
        // Both rejected replies report type 0 with null arrays, whatever type byte they carried.
        assertEquals(Arrays.asList("frame false 0 null null", "frame false 0 null null"), events);
    }

    @Test
    public void connectResultsAndALostLinkReachTheCallbacks() throws Exception {
        dispatcher.connect(null);
        dispatcher.connect("not an address");
        // The two bad addresses together are expected to raise exactly one failed flag.
        assertEquals(Collections.singletonList("flag false"), events);
        events.clear();
        // 附近没有这台设备：协议栈放弃连接
        dispatcher.connect("00:11:22:33:44:55");
        // No reader answers at this address, so only this simulated state change ends the attempt,
        // and it must surface as a failed flag.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))
                .simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Collections.singletonList("flag false"), events);
        events.clear();

        connect();
        // BleManager.state is compared as a raw number: 2 once connected and 0 after the link is
        // lost.
        assertEquals(2, dispatcher.bleManager.state);
        final List<Boolean> lost = new ArrayList<>();
        dispatcher.disconnectCallback = new BleCommandDispatcher.DisconnectCallback() {
            @Override
            public void onDisconnect(boolean result) {
                lost.add(result);
            }
        };
        // switchOff stops advertising and reports the disconnection from the reader thread,
        // returning only after the dispatcher has handled it. The lost link must reach both
        // onStatus and the DisconnectCallback with true.
        reader.switchOff();
        assertEquals(Collections.singletonList("status true"), events);
        assertEquals(Collections.singletonList(true), lost);
        assertEquals(0, dispatcher.bleManager.state);
    }

    @Test
    public void otherRepliesAreRoutedToTheirCallbacks() throws Exception {
        connect();
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        dispatcher.doubleCallback = v -> got.add("double " + v);
        dispatcher.byteValueCallback = v -> got.add("byteValue " + v);
        dispatcher.intPairCallback = (r, p) -> got.add("pair " + p.first + " " + p.second);
        dispatcher.stringCallback = (r, s) -> got.add("string " + r + " " + s);
        dispatcher.byteCallback = v -> got.add("byte " + v);
        dispatcher.timerCallback = r -> got.add("timer " + r);
        dispatcher.packetCallback = (r, d) -> got.add("packet " + d.length);
        dispatcher.stateCallback = r -> got.add("state " + r);
        // The expected results, traced through got, are as follows. 0x71 with 0x012C (300) gives
        // 3.0. 0x72 gives its single byte, or 0 when two bytes come. 0xA3 gives two big-endian
        // 16-bit values. 0xA4 with status 1 still passes its text, with result false. The empty
        // 0x76 reaches no callback. 0x64 gives the timer, and 0x93 passes a one-byte packet.
        reply(0x71, 0, 0x01, 0x2C);
        reply(0x72, 0, 5);
        reply(0x72, 0, 1, 2);
        reply(0xA3, 0, 0, 10, 0, 20);
        reply(0xA4, 1, 'O', 'K');
        reply(0x76, 0);
        reply(0x76, 0, 7);
        reply(0x64, 0);
        reply(0x93, 0, 1);
        assertEquals(Arrays.asList("double 3.0", "byteValue 5", "byteValue 0", "pair 10 20",
                "string false OK", "byte 7", "timer true", "packet 1"), got);
        // A 0x64 reply with status 0 left the connection flag set, and one with status 1 clears
        // it.
        assertTrue(dispatcher.connected);
        reply(0x64, 1);
        assertFalse(dispatcher.connected);

        // 写给读卡器的请求，应答回到对应的回调（读卡器不支持此命令，结果为 false）
        final CountDownLatch answered = new CountDownLatch(1);
        dispatcher.setReplyCallback((r, data) -> {
            got.add("reply " + r + " " + data.length);
            answered.countDown();
        });
        // The answer arrives on the reader thread, so the latch waits up to five seconds for it.
        // An empty reply with status 1 gives false and a zero-length array.
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        assertEquals("reply false 0", got.get(got.size() - 1));
    }
}
