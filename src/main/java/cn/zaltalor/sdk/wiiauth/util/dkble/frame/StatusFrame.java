/*
 * Subclass of BleFrame that adds no fields or behaviour, so code tells this frame kind apart from
 * the others only by its class.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.frame;

import cn.zaltalor.sdk.wiiauth.util.dkble.command.BleCommandDispatcher;

/** 状态帧（类型 0x06） */
public class StatusFrame extends BleFrame {
    public StatusFrame(BleCommandDispatcher dispatcher, byte[] payload, byte[] policy) {
        super(dispatcher, payload, policy);
    }
}
