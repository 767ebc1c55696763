/*
 * Subclass of BleFrame that adds no fields or behaviour, so code tells this frame kind apart from
 * the others only by its class.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.frame;

import cn.zaltalor.sdk.wiiauth.util.dkble.command.BleCommandDispatcher;

/** 数据帧（类型 0x04） */
public class DataFrame extends BleFrame {
    public DataFrame(BleCommandDispatcher dispatcher, byte[] payload, byte[] policy) {
        super(dispatcher, payload, policy);
    }
}
