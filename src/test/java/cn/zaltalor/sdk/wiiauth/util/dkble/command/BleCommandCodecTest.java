/*
 * Checks BleCommandCodec in both directions. The static build frames a command byte, a status byte
 * and the data, and receive reassembles frames from arbitrary chunks. Each frame is reported
 * through the BleRawListener, and getCommand and isValid describe the frame being delivered at
 * that moment.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleCommandCodecTest {
    private final List<String> received = new ArrayList<>();
    private final BleCommandCodec codec = new BleCommandCodec(new BleRawListener() {
        @Override
        public void onReceive(boolean result, byte[] data) {
            received.add(Integer.toHexString(codec.getCommand() & 0xff) + " " + codec.isValid()
                    + " " + result + " " + Arrays.toString(data));
        }
    });

    @Test
    public void framesOneWayAndUnframesTheOtherAcrossChunksGarbageAndBadFrames() {
        byte[] frame = BleCommandCodec.build((byte) 0x34, (byte) 0, new byte[]{1, 2, 3});
        // The layout is 0xA5, command, status, a two-byte big-endian length (00 03), the data and
        // one check byte. 0x34^0x00^0x00^0x03^0x01^0x02^0x03 gives 0x37, the XOR of every byte
        // after 0xA5.
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x34, 0, 0, 3, 1, 2, 3, 0x37}, frame);

        // 帧头前的杂字节丢弃，半帧等凑齐，一包里的两帧各回调一次
        codec.receive(new byte[]{0x00, 0x11, frame[0], frame[1], frame[2]});
        assertEquals(0, received.size());
        byte[] failed = BleCommandCodec.build((byte) 0x72, (byte) 1, new byte[0]);
        // rest starts with the six bytes 00 03 01 02 03 37 that finish the first frame, and the
        // six-byte failed frame is copied in at index 6. One chunk thus carries the end of one
        // frame and the whole of the next.
        byte[] rest = Arrays.copyOf(Arrays.copyOfRange(frame, 3, frame.length), 6 + failed.length);
        System.arraycopy(failed, 0, rest, 6, failed.length);
        codec.receive(rest);
        assertEquals(Arrays.asList("34 true true [1, 2, 3]", "72 true false []"), received);

        // 校验错：仍回调，但 isValid 与 result 为 false
        byte[] corrupt = codec.buildPayloadRequest(new byte[]{0x00, (byte) 0xB0, 0, 0, 4});
        corrupt[corrupt.length - 1] ^= 1;
        codec.receive(corrupt);
        assertEquals("33 false false [0, -80, 0, 0, 4]", received.get(2));

        codec.receive(codec.buildByteValueRequest());
        assertEquals("71 true true []", received.get(3));
    }
}
