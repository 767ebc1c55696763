/*
 * Runs one BLE scan at a time with the platform LE scanner and forwards each result's device, RSSI
 * and raw advertisement bytes to the registered BleScanCallback. startScan can schedule stopScan
 * on the main looper. stopScan cancels that pending stop, halts the scanner and reports
 * onScanFinished, so a scan ends the same way whether it timed out or was stopped by hand.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.BleManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 基于 BluetoothLeScanner 的 BLE 扫描，把每个扫描结果交给 BleScanCallback。
 */
public class BleScanner {
    private final BluetoothManager bluetoothManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private BleScanCallback scanCallback;
    /**
     * volatile so that isScanning can read it without taking the lock.
     */
    private volatile boolean scanning = false;

    public BleScanner(Context context) {
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public void setScanCallback(BleScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    private final ScanCallback leCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Read once into a local, so a callback replaced meanwhile cannot turn null between
            // the check and the call.
            BleScanCallback callback = scanCallback;
            if (callback != null) {
                callback.onDeviceFound(result.getDevice(), result.getRssi(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }
        }
    };

    private final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * 开始扫描。timeMs 大于 0 时到时自动停止；0 表示一直扫描，直到调用 stopScan。
     * 蓝牙不可用时不扫描（isScanning 保持 false）。
     */
    public synchronized void startScan(long timeMs) {
        // A second start while scanning is ignored and keeps the original timeout.
        if (scanning) {
            return;
        }
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // scanner is null when the adapter is missing or off. Then nothing starts and scanning
        // stays false.
        scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        scanning = true;
        scanner.startScan(leCallback);
        // A timeMs of 0 or less schedules no stop.
        if (timeMs > 0) {
            handler.postDelayed(stopTask, timeMs);
        }
    }

    public synchronized void stopScan() {
        // Returning early makes repeated stops do nothing, so onScanFinished is reported once per
        // scan.
        if (!scanning) {
            return;
        }
        scanning = false;
        // Removing stopTask means a timeout left over from this scan cannot stop a later one.
        handler.removeCallbacks(stopTask);
        scanner.stopScan(leCallback);
        if (scanCallback != null) {
            scanCallback.onScanFinished();
        }
    }

    public boolean isScanning() {
        return scanning;
    }
}
