/*
 * Relays APDUs between a decoding server and an activated type-B card. Each instance makes a fresh
 * random 16-byte key, and the first frame for the server is the card's ATQB followed by that key.
 * Each later server frame loses its three-byte header, and its APDU goes through the CardReader.
 * The calling thread then blocks until the reader's callback delivers the card's response or the
 * reader timeout passes.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.card;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.zaltalor.sdk.wiiauth.util.dkble.command.BleCommandDispatcher;
import cn.zaltalor.sdk.wiiauth.util.dkble.command.CardReader;
import cn.zaltalor.sdk.wiiauth.util.dkble.exception.CardException;

/**
 * 已激活的 B 型卡与云解码服务器之间的中转：服务器的帧（类型 0x03/0x04 + 2 字节长度 + APDU）
 * 经读卡器发给卡片，卡片的响应原样交回服务器。
 */
public class Iso14443bFrame {
    private final CardReader cardReader;
    private final byte[] key = new byte[16];

    public Iso14443bFrame(CardReader cardReader) {
        this.cardReader = cardReader;
        new SecureRandom().nextBytes(key);
    }

    /** 本次会话的 AES-128 密钥，随首帧交给服务器；服务器以 0x03 应答时用它解密 */
    public byte[] getKey() {
        return key;
    }

    /** 首帧：卡片的 ATQB 加会话密钥 */
    public byte[] getFirstFrame() throws CardException {
        Object card = cardReader.getCard();
        // getCard holds the frame of the last activation. Anything other than a type-B card,
        // including null, is refused.
        if (!(card instanceof Iso14443bCard)) {
            throw new CardException("未激活B型卡");
        }
        byte[] atqb = ((Iso14443bCard) card).policy;
        // Example: a 12-byte ATQB gives a 28-byte frame, with the ATQB at indexes 0 to 11 and the
        // key at 12 to 27.
        byte[] frame = Arrays.copyOf(atqb, atqb.length + key.length);
        System.arraycopy(key, 0, frame, atqb.length, key.length);
        return frame;
    }

    /**
     * 把服务器帧里的 APDU 发给卡片，返回卡片的响应（数据 + 状态字；只有 2 字节时为错误状态字）。
     */
    public byte[] transceive(byte[] frame) throws CardException {
        // Example: 04 00 05 followed by five bytes declares length 5 and needs at least 8 bytes.
        // Length -1 marks a frame too short to hold the header.
        int length = frame.length < 3 ? -1 : ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
        if (length < 0 || frame.length < 3 + length) {
            throw new CardException("服务器帧长度错误");
        }
        // The one-element array and the latch carry the result from the reader's callback back to
        // this blocked caller.
        final byte[][] response = new byte[1][];
        final CountDownLatch latch = new CountDownLatch(1);
        cardReader.sendWithCallback(Arrays.copyOfRange(frame, 3, 3 + length),
                new BleCommandDispatcher.PayloadCallback() {
                    @Override
                    public void onPayload(boolean result, byte[] payload) {
                        response[0] = result ? payload : null;
                        latch.countDown();
                    }
                });
        try {
            // Blocks the calling thread for up to CardReader.TIMEOUT_MS, 3000 ms.
            if (!latch.await(CardReader.TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new CardException("卡片无应答");
            }
        } catch (InterruptedException e) {
            throw new CardException("读卡被中断");
        }
        // A false result from the reader leaves null here, which becomes an exception.
        if (response[0] == null) {
            throw new CardException("读卡器传输失败");
        }
        return response[0];
    }
}
