/*
 * Bound service that owns one CardReader and one BleScanner, both created in onCreate, and hands
 * itself to clients through ServiceBinder.getService. The callback setters pass straight through
 * to those objects. reset stops scanning and drops the reader's BLE link without firing a
 * disconnect callback, and the service does the same when it is destroyed.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cn.zaltalor.sdk.wiiauth.util.dkble.BleManager.BleScanCallback;
import cn.zaltalor.sdk.wiiauth.util.dkble.BleManager.BleScanner;
import cn.zaltalor.sdk.wiiauth.util.dkble.command.BleCommandCallback;
import cn.zaltalor.sdk.wiiauth.util.dkble.command.CardReader;

/**
 * 持有读卡器与扫描器的绑定服务。
 */
public class BleNfcDeviceService extends Service {
    public CardReader cardReader;
    public BleScanner bleScanner;
    private final ServiceBinder binder = new ServiceBinder();

    public class ServiceBinder extends Binder {
        public BleNfcDeviceService getService() {
            return BleNfcDeviceService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The reader and scanner exist only after onCreate; until then their fields are null.
        cardReader = new CardReader(this);
        bleScanner = new BleScanner(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setScanCallback(BleScanCallback scanCallback) {
        bleScanner.setScanCallback(scanCallback);
    }

    public void setCommandCallback(BleCommandCallback commandCallback) {
        cardReader.setCommandCallback(commandCallback);
    }

    /** 停止扫描并释放连接，回到空闲状态 */
    public void reset() {
        bleScanner.stopScan();
        // The null callback means no one is told of this deliberate disconnect.
        cardReader.bleManager.disconnect(null);
    }

    @Override
    public void onDestroy() {
        reset();
        super.onDestroy();
    }
}
