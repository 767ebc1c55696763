// Stand-in: the BLE ID-card reader (advertises as an HZ-1501 with 017f5450 in its record) with an
// optional card on it. It plugs into Robolectric's Bluetooth shadows: every 100 ms it hands its
// advertisement to the scans running on ShadowBluetoothLeScanner, takes each GATT connection to it
// through the device's connection interceptor, reads what the phone writes (getLatestWrittenBytes),
// answers the codec's commands with notifications from its own thread, and lets the card answer
// the APDUs relayed to it.
package cn.zaltalor.stubs.dkble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import cn.zaltalor.sdk.wiiauth.util.dkble.BleManager.BleManager;
import cn.zaltalor.sdk.wiiauth.util.dkble.command.BleCommandCodec;
import cn.zaltalor.sdk.wiiauth.util.dkble.command.BleRawListener;

public class IdCardReader implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final int LINK_LOST = 8;// GATT_CONN_TIMEOUT
    /** 读卡器上的卡，null 为无卡 */
    private final IdCard card;
    public final BluetoothDevice device;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ble-reader");
        thread.setDaemon(true);
        return thread;
    });
    private final ScheduledFuture<?> advertising;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notify;
    private BleCommandCodec codec;

    /** 打开手机蓝牙，放一台读卡器在附近并开始广播 */
    public IdCardReader(String address, IdCard card) {
        this.card = card;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("HZ-1501");
        shadowOf(device).setGattConnectionInterceptor(this);
        byte[] record = {2, 0x01, 0x06, 8, 0x09, 'H', 'Z', '-', '1', '5', '0', '1',
                7, (byte) 0xFF, 0x01, 0x7F, 0x54, 0x50, 0x15, 0x01};
        // The signal strength is fixed at -40 and the timestamp is taken only once. Every scan
        // therefore receives the same ScanResult, unlike Android, where each result carries the
        // RSSI and the time at which that advertisement was received.
        final ScanResult advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record), -40,
                SystemClock.elapsedRealtimeNanos());
        final ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        advertising = radio.scheduleWithFixedDelay(() -> {
            for (ScanCallback scan : scanner.getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        final BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(BleManager.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(BleManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        out.addDescriptor(new BluetoothGattDescriptor(BleManager.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(out);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleManager.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(out);
        // 手机写入的每一包由读卡器收下，其余事件照常交给手机的回调
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] chunk = shadow.getLatestWrittenBytes();
                radio.execute(() -> {
                    if (g == gatt) {
                        codec.receive(chunk);
                    }
                });
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                app.onCharacteristicChanged(g, c, value);
            }
        });
        radio.execute(() -> {
            gatt = newGatt;
            phone = app;
            notify = out;
            codec = new BleCommandCodec(new BleRawListener() {
                @Override
                public void onReceive(boolean result, byte[] data) {
                    if (result) {
                        answer(codec.getCommand(), data);
                    }
                }
            });
            shadow.notifyConnection(device.getAddress());
        });
    }

    private void answer(byte command, byte[] data) {
        IdCard c = card;
        byte[] reply = null;
        if (command == BleCommandCodec.CMD_FIND) {
            reply = new byte[]{(byte) (c == null ? 0 : 0x02)};
        } else if (command == BleCommandCodec.CMD_ACTIVATE && c != null && data.length == 1 && data[0] == 0x02) {
            reply = new byte[1 + c.atqb.length];
            reply[0] = 0x02;
            System.arraycopy(c.atqb, 0, reply, 1, c.atqb.length);
        } else if (command == BleCommandCodec.CMD_APDU && c != null) {
            reply = c.transceive(data);
        }
        send(BleCommandCodec.build((byte) (command + 1), (byte) (reply == null ? 1 : 0),
                reply == null ? new byte[0] : reply));
    }

    /** 以 20 字节一包的通知把字节发给手机（在读卡器线程上） */
    private void send(byte[] bytes) {
        // Notifications stay at 20 bytes, the payload size at BLE's default ATT MTU of 23, even
        // after onMtuChanged has reported a larger MTU to the phone.
        for (int i = 0; i < bytes.length; i += 20) {
            phone.onCharacteristicChanged(gatt, notify, Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
        }
    }

    /** 读卡器主动发来一段字节；手机处理完才返回 */
    public void push(byte[] bytes) throws Exception {
        radio.submit(() -> send(bytes)).get();
    }

    /** 读卡器关机：停止广播，连接丢失；手机处理完才返回 */
    public void switchOff() throws Exception {
        advertising.cancel(false);
        radio.submit(() -> shadowOf(device).simulateGattConnectionChange(LINK_LOST,
                BluetoothProfile.STATE_DISCONNECTED)).get();
    }
}
