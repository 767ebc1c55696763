/*
 * Abstract listener whose methods all have empty bodies, so a subclass overrides only the events
 * it needs; BleCommandDispatcher forwards connect results, disconnects, parsed frames and device
 * replies to it.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.command;

public abstract  class BleCommandCallback {
    public void onFrame(boolean result, int frame, byte[] payload, byte[] policy){}
    public void onFlag(boolean result) {}
    public void onBytes(byte[] data) {}
    public void onOutput(byte[] data){}
    public void onByte(byte value) {}
    public void onState(boolean result) {}
    public void onStatus(boolean result) {}
    public void onData(boolean result, byte[] data){}
    public void onRawBytes(byte[] data){}
    public void onResponse(boolean result, byte[] data){}

}
