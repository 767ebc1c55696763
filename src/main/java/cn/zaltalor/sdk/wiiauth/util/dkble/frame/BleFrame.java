/*
 * Immutable holder for one frame: the dispatcher it came through plus its payload and policy
 * bytes. Every field is final and assigned as given; the arrays are stored by reference and not
 * copied, so whoever passes them in still shares them.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.frame;

import cn.zaltalor.sdk.wiiauth.util.dkble.command.BleCommandDispatcher;

/**
 * 读卡器应答（命令 0x63）中的一帧：类型字节之后的负载，以及其余的策略字节。
 */
public class BleFrame {
    public final BleCommandDispatcher dispatcher;
    public final byte[] payload;
    public final byte[] policy;

    public BleFrame(BleCommandDispatcher dispatcher, byte[] payload, byte[] policy) {
        this.dispatcher = dispatcher;
        this.payload = payload;
        this.policy = policy;
    }
}
