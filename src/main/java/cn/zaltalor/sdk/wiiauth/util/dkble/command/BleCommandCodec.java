/*
 * Builds reader command frames and reassembles incoming bytes into frames, passing each frame's
 * success flag and data section to a BleRawListener. build writes header, data and XOR checksum
 * into one array. receive keeps leftover bytes in a buffer across calls, so a frame split over
 * several BLE notifications is passed on once its last byte arrives. The command and checksum
 * result of the latest frame stay readable through getCommand and isValid.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.command;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * 读卡器指令的帧格式，收发两个方向相同：
 * 0xA5 | 命令 | 状态(0 成功) | 数据长度(2 字节大端) | 数据 | 校验(命令到数据末尾逐字节异或)。
 * 读卡器的应答命令字为请求命令字加一。
 */
public class BleCommandCodec {
    private static final byte HEAD = (byte) 0xA5;
    public static final byte CMD_ACTIVATE = 0x62;//激活卡片，数据为卡类型
    public static final byte CMD_FIND = 0x71;//寻卡，应答一个字节：卡类型，0 为无卡
    private static final byte CMD_REPLY = 0x32;
    public static final byte CMD_APDU = 0x33;//向卡片透传 APDU，应答为卡片的响应
    private static final byte CMD_EXTRA = 0x36;

    private final BleRawListener listener;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private byte command;
    private boolean valid;

    public BleCommandCodec(BleRawListener listener) {
        this.listener = listener;
    }

    public static byte[] build(byte command, byte status, byte[] data) {
        // Six bytes of overhead: head, command, status, two length bytes and the checksum.
        byte[] frame = new byte[6 + data.length];
        frame[0] = HEAD;
        frame[1] = command;
        frame[2] = status;
        frame[3] = (byte) (data.length >> 8);
        frame[4] = (byte) data.length;
        System.arraycopy(data, 0, frame, 5, data.length);
        // Example: buildCommand(0x71) gives A5 71 00 00 00 71, since 0x71 is the only nonzero byte
        // among those XORed.
        frame[frame.length - 1] = checksum(frame, frame.length - 1);
        return frame;
    }

    private static byte checksum(byte[] frame, int end) {
        byte sum = 0;
        // Starting at 1 leaves out the 0xA5 head; end is exclusive.
        for (int i = 1; i < end; i++) {
            sum ^= frame[i];
        }
        return sum;
    }

    public byte[] buildCommand(byte command) {
        return build(command, (byte) 0, new byte[0]);
    }

    public byte[] buildByteValueRequest() {
        return buildCommand(CMD_FIND);
    }

    public byte[] buildReplyRequest() {
        return buildCommand(CMD_REPLY);
    }

    public byte[] buildPayloadRequest(byte[] payload) {
        return build(CMD_APDU, (byte) 0, payload);
    }

    public byte[] buildExtraRequest() {
        return buildCommand(CMD_EXTRA);
    }

    /**
     * 收到的字节（可能是半帧或多帧）先缓存，每凑齐一帧就回调 listener；帧头之前的杂字节丢弃。
     */
    public void receive(byte[] bytes) {
        buffer.write(bytes, 0, bytes.length);
        byte[] all = buffer.toByteArray();
        int start = 0;
        while (true) {
            // Bytes before the next 0xA5 are skipped. For example, 00 A5 71 00 00 00 71 yields one
            // frame starting at index 1.
            while (start < all.length && all[start] != HEAD) {
                start++;
            }
            // Fewer than 6 bytes cannot hold even an empty frame, so the rest waits for more
            // input.
            if (all.length - start < 6) {
                break;
            }
            int length = ((all[start + 3] & 0xff) << 8) | (all[start + 4] & 0xff);
            // A declared length longer than what has arrived also waits. For example, length
            // 0x0010 needs 22 bytes from the head.
            if (all.length - start < 6 + length) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(all, start, start + 6 + length);
            start += frame.length;
            command = frame[1];
            valid = checksum(frame, frame.length - 1) == frame[frame.length - 1];
            // A frame with a bad checksum or a nonzero status is still consumed and reported, with
            // result false.
            listener.onReceive(valid && frame[2] == 0, Arrays.copyOfRange(frame, 5, 5 + length));
        }
        // Only the unconsumed tail from start onward is kept for the next call.
        buffer.reset();
        buffer.write(all, start, all.length - start);
    }

    /** 最近一帧的命令字 */
    public byte getCommand() {
        return command;
    }

    /** 最近一帧校验是否正确 */
    public boolean isValid() {
        return valid;
    }
}
