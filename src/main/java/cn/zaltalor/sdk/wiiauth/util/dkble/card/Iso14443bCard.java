/*
 * Card frame produced by a successful type-0x02 activation. Its policy array holds the card's
 * ATQB, which Iso14443bFrame sends as the start of its first frame.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.card;

import cn.zaltalor.sdk.wiiauth.util.dkble.command.BleCommandDispatcher;
import cn.zaltalor.sdk.wiiauth.util.dkble.frame.BleFrame;

/**
 * 激活成功的 ISO14443-B 卡（类型 0x02，身份证）：policy 为读卡器转来的 ATQB。
 */
public class Iso14443bCard extends BleFrame {
    public Iso14443bCard(BleCommandDispatcher dispatcher, byte[] payload, byte[] policy) {
        super(dispatcher, payload, policy);
    }
}
