/*
 * Subclass of BleFrame that adds no fields or behaviour, so code tells this frame kind apart from
 * the others only by its class.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.frame;

import cn.zaltalor.sdk.wiiauth.util.dkble.command.BleCommandDispatcher;

/** 签名帧（类型 0x07） */
public class SignFrame extends BleFrame {
    public SignFrame(BleCommandDispatcher dispatcher, byte[] payload, byte[] policy) {
        super(dispatcher, payload, policy);
    }
}
