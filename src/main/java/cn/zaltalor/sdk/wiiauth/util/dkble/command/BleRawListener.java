package cn.zaltalor.sdk.wiiauth.util.dkble.command;

/**
 * BleCommandCodec 每拆出一帧调用一次。方法体为空，子类覆盖即可。
 */
public abstract class BleRawListener {
    /**
     * @param result 校验通过且状态字节为 0（成功）
     * @param data   帧的数据段
     */
    public void onReceive(boolean result, byte[] data) {}
}
