/*
 * Adds card-level operations to the BLE command dispatcher it extends. findCard waits
 * synchronously for a card type, activateCard sends an activation command, and getCard returns the
 * frame the activation produced. The connection state comes from the dispatcher's BleManager.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.command;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.zaltalor.sdk.wiiauth.util.dkble.exception.ReaderException;

/**
 * 读卡器：在 BleCommandDispatcher 之上寻卡、激活卡片。findCard 会等待应答，不要在回调线程里调用。
 */
public class CardReader extends BleCommandDispatcher {
    /**
     * Shared wait limit, also used by Iso14443bFrame.transceive.
     */
    public static final long TIMEOUT_MS = 3000;

    public CardReader(Context context) {
        super(context);
    }

    /** 0 未连接，1 连接中，2 已连接 */
    public int getConnectionState() {
        return bleManager.state;
    }

    /**
     * 寻卡。
     *
     * @return 读卡器找到的卡类型，0 表示没有卡
     * @throws ReaderException 未连接或读卡器超时未应答
     */
    public byte findCard() throws ReaderException {
        // Only state 2, connected, may look for a card.
        if (getConnectionState() != 2) {
            throw new ReaderException("读卡器未连接");
        }
        final byte[] found = new byte[1];
        final CountDownLatch latch = new CountDownLatch(1);
        // The callback stores the reported byte and releases the latch. The one-element array
        // carries the byte out of the anonymous class.
        setByteValueCallback(new ByteValueCallback() {
            @Override
            public void onByteValue(byte result) {
                found[0] = result;
                latch.countDown();
            }
        });
        try {
            // Waits at most 3000 ms. A timeout or an interrupt becomes a ReaderException.
            if (!latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new ReaderException("寻卡超时");
            }
        } catch (InterruptedException e) {
            throw new ReaderException("寻卡被中断");
        }
        return found[0];
    }

    /**
     * 激活指定类型的卡片（身份证为 0x02）。结果经 onFrame 回调：成功时为卡片帧，getCard 可取到。
     */
    public void activateCard(byte type) {
        // Example: type 0x02 builds A5 62 00 00 01 02 61, the checksum being 0x62 ^ 0x01 ^ 0x02.
        bleManager.write(BleCommandCodec.build(BleCommandCodec.CMD_ACTIVATE, (byte) 0, new byte[]{type}));
    }

    /** 最近一次激活得到的卡片帧（见 getFrame） */
    public Object getCard() {
        return getFrame();
    }
}
