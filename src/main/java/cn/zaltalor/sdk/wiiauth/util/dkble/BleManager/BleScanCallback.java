package cn.zaltalor.sdk.wiiauth.util.dkble.BleManager;

import android.bluetooth.BluetoothDevice;

/**
 * BleScanner 的扫描回调，方法体为空，子类只覆盖需要的事件。
 */
public abstract class BleScanCallback {
    /** 扫到一个广播：设备、信号强度与原始广播数据 */
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] record) {}

    /** 扫描已停止（到时或调用了 stopScan） */
    public void onScanFinished() {}
}
