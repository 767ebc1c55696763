/*
 * Drives one BLE link to the card reader as a chain of GATT callbacks. connect opens the link,
 * service discovery finds the 0xFFF0 service, notifications on 0xFFF1 are enabled, and an MTU of
 * 185 is requested; only then is state 2 set and connect's callback told true. Any failure along
 * the chain goes through lost, which tears the link down and reports either a failed connect or,
 * once connected, a lost connection. Outgoing data is cut to the MTU and written one chunk per
 * write completion. Callbacks from a superseded BluetoothGatt are ignored by comparing it with the
 * current one.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.BleManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * 读卡器的 BLE 连接（BluetoothGatt）：连接、打开通知、按 MTU 分包写入，收到的通知交给 BleDataCallback。
 * 读卡器服务 0xFFF0：0xFFF1 通知（读卡器到手机），0xFFF2 写入（手机到读卡器）。
 */
public class BleManager {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Requested only after notifications are on. The link keeps the default 23 when the request
     * cannot be sent or fails.
     */
    private static final int REQUEST_MTU = 185;

    public interface BleDataCallback {
        void onData(byte[] value);
    }

    /** 连接丢失（setDisconnectCallback），或主动断开完成（disconnect）时回调 */
    public interface BleDisconnectCallback {
        void onDisconnected();
    }

    /** connect 的结果：通知已打开、可以收发时为 true */
    public interface BleScanCallback {
        void onConnectResult(boolean result);
    }

    private final Context context;
    private BleDataCallback dataCallback;
    private BleDisconnectCallback disconnectCallback;
    private BleScanCallback connectCallback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Chunks waiting to be written. writing is true while one chunk is in flight, and both fields
     * are touched only under the instance lock.
     */
    private final LinkedList<byte[]> pending = new LinkedList<>();
    private boolean writing = false;

    /**
     * ATT MTU in bytes. Each write chunk carries mtu - 3 bytes, which is 20 at the default.
     */
    public int mtu = 23;
    /** 0 未连接，1 连接中，2 已连接 */
    public volatile int state = 0;

    public BleManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setDataCallback(BleDataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    public void setDisconnectCallback(BleDisconnectCallback disconnectCallback) {
        this.disconnectCallback = disconnectCallback;
    }

    /**
     * 连接指定地址的读卡器。蓝牙不可用或地址无效时返回 false；否则结果稍后由 callback 报告。
     */
    public synchronized boolean connect(String address, BleScanCallback callback) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // Any earlier link is released first, without a disconnect callback, so at most one GATT
        // object is current.
        close();
        connectCallback = callback;
        state = 1;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // From M on, the LE transport is forced, so a dual-mode device is not reached over classic
        // Bluetooth. autoConnect false makes this a direct connection attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }
        // When connectGatt returns null, the attempt ends here with false and the callback is not
        // called.
        if (gatt == null) {
            state = 0;
            return false;
        }
        return true;
    }

    /**
     * 主动断开并释放连接；这不算连接丢失，只回调传入的 callback（可为 null）。
     */
    public void disconnect(BleDisconnectCallback callback) {
        // close clears gatt first, so a disconnect event the stack still delivers fails isCurrent
        // and never reaches the disconnect callback.
        close();
        if (callback != null) {
            callback.onDisconnected();
        }
    }

    /** 按 MTU 分包排队写入，上一包写完（onCharacteristicWrite）再写下一包 */
    public synchronized void write(byte[] data) {
        if (gatt == null || writeCharacteristic == null || data == null) {
            return;
        }
        // Example: at mtu 185 each chunk holds 182 bytes, so 400 bytes queue as 182, 182 and 36.
        int size = mtu - 3;
        for (int i = 0; i < data.length; i += size) {
            pending.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        // Only an idle queue is started here. While a chunk is in flight, onCharacteristicWrite
        // pulls the next one.
        if (!writing) {
            writeNext();
        }
    }

    private synchronized void writeNext() {
        byte[] chunk = pending.poll();
        // writing becomes false when the queue is empty or the link is gone, which lets the next
        // write start afresh.
        writing = chunk != null && gatt != null;
        if (writing) {
            writeCharacteristic.setValue(chunk);
            // A refused write gets no completion callback to drive the queue, so the remaining
            // chunks are dropped and writing is reset.
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                pending.clear();
                writing = false;
            }
        }
    }

    private synchronized void close() {
        if (gatt != null) {
            BluetoothGatt old = gatt;
            gatt = null;// 先置空，随后到来的断开事件不再当作连接丢失
            old.disconnect();
            old.close();
        }
        // The write queue and state are reset as well, so a later connect starts from state 0 with
        // nothing pending.
        writeCharacteristic = null;
        pending.clear();
        writing = false;
        state = 0;
    }

    private synchronized boolean isCurrent(BluetoothGatt g) {
        return g == gatt;
    }

    /** 连接失败或断开：连接中报告 connect 失败，已连接报告连接丢失 */
    private void lost() {
        // state is read before close resets it to 0. A value of 2 means the link had come up;
        // anything else means connect was still in progress.
        boolean wasConnected = state == 2;
        close();
        if (wasConnected) {
            if (disconnectCallback != null) {
                disconnectCallback.onDisconnected();
            }
        } else {
            reportConnect(false);
        }
    }

    private void reportConnect(boolean result) {
        BleScanCallback callback;
        synchronized (this) {
            // Taking and clearing the callback under the lock makes each connect report at most
            // once. The call itself runs outside the lock.
            callback = connectCallback;
            connectCallback = null;
        }
        if (callback != null) {
            callback.onConnectResult(result);
        }
    }

    private void ready() {
        // state is set to 2 before the report, so a loss seen afterwards goes to the disconnect
        // callback rather than becoming a second connect result.
        state = 2;
        reportConnect(true);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A GATT object that is no longer current is closed here, which releases the stale
            // client.
            if (!isCurrent(g)) {
                g.close();
                return;
            }
            // Once connected, the next step is service discovery, whose result arrives in
            // onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!g.discoverServices()) {
                    lost();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // Any non-success status counts as a failure, even when the new state is not
                // disconnected.
                lost();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
            BluetoothGattDescriptor cccd = notify == null ? null : notify.getDescriptor(CCCD_UUID);
            // The current-GATT check and the assignment of writeCharacteristic share the lock, so
            // a close in between cannot leave behind a characteristic from a dropped link.
            synchronized (BleManager.this) {
                if (!isCurrent(g)) {
                    return;
                }
                writeCharacteristic = service == null ? null : service.getCharacteristic(WRITE_UUID);
            }
            // Any of these ends the attempt: failed discovery, no write characteristic, no CCCD
            // (which also covers a missing service or notify characteristic), or a refused local
            // notification switch.
            if (status != BluetoothGatt.GATT_SUCCESS || writeCharacteristic == null || cccd == null
                    || !g.setCharacteristicNotification(notify, true)) {
                lost();
                return;
            }
            // Writing ENABLE_NOTIFICATION_VALUE to the CCCD turns on notifications at the reader.
            // Its completion arrives in onDescriptorWrite.
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!g.writeDescriptor(cccd)) {
                lost();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (!isCurrent(g)) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                lost();
            } else if (!g.requestMtu(REQUEST_MTU)) {
                ready();// 不支持协商 MTU 时按默认 23 收发
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            if (!isCurrent(g)) {
                return;
            }
            // A failed negotiation leaves mtu unchanged, but the link is still reported ready.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtu = newMtu;
            }
            // Only the first MTU change during connect reports readiness. Later changes just
            // update mtu.
            if (state == 1) {
                ready();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (isCurrent(g)) {
                // The next chunk goes out on every completion, whether or not this write
                // succeeded.
                writeNext();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Both overloads end in the same check, whichever one the platform calls.
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Only notifications from the current link's 0xFFF1 characteristic reach the data
            // callback.
            if (isCurrent(g) && NOTIFY_UUID.equals(characteristic.getUuid()) && dataCallback != null) {
                dataCallback.onData(value);
            }
        }
    };
}
