package cn.zaltalor.sdk.wiiauth.util.dkble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.zaltalor.sdk.wiiauth.util.dkble.BleManager.BleScanCallback;
import cn.zaltalor.sdk.wiiauth.util.dkble.card.Iso14443bCard;
import cn.zaltalor.sdk.wiiauth.util.dkble.card.Iso14443bFrame;
import cn.zaltalor.sdk.wiiauth.util.dkble.command.BleCommandCallback;
import cn.zaltalor.sdk.wiiauth.util.dkble.command.CardReader;
import cn.zaltalor.sdk.wiiauth.util.dkble.util.HexUtil;
import cn.zaltalor.stubs.dkble.DecodingServer;
import cn.zaltalor.stubs.dkble.IdCard;
import cn.zaltalor.stubs.dkble.IdCardReader;

@RunWith(RobolectricTestRunner.class)
public class BleCardReadTest {
    @Test
    public void scansConnectsActivatesAndRelaysUntilTheCardDataComesBack() throws Exception {
        IdCard card = new IdCard("王小明", "1", "01", "19900101", "北京市东城区示例路1号",
                "11010119900101001X", "北京市公安局东城分局", "20200101", "长期");
        IdCardReader reader = new IdCardReader("C4:7F:51:00:15:01", card);
        BleNfcDeviceService service = ((BleNfcDeviceService.ServiceBinder) Robolectric
                .buildService(BleNfcDeviceService.class).create().get().onBind(null)).getService();

        final List<BluetoothDevice> found = Collections.synchronizedList(new ArrayList<BluetoothDevice>());
        service.setScanCallback(new BleScanCallback() {
            @Override
            public void onDeviceFound(BluetoothDevice device, int rssi, byte[] record) {
                if (HexUtil.toHexString(record).contains("017f5450") && device.getName().contains("HZ-1501")) {
                    found.add(device);
                }
            }
        });
        service.bleScanner.startScan(0L);
        for (int i = 0; i < 300 && found.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(service.bleScanner.isScanning());
        service.bleScanner.stopScan();
        assertFalse(service.bleScanner.isScanning());
        assertEquals(reader.device.getAddress(), found.get(0).getAddress());

        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch activated = new CountDownLatch(1);
        final int[] cardType = {0};
        service.setCommandCallback(new BleCommandCallback() {
            @Override
            public void onFlag(boolean result) {
                if (result) {
                    connected.countDown();
                }
            }

            @Override
            public void onFrame(boolean result, int frame, byte[] issue, byte[] playNload) {
                cardType[0] = result ? frame : -1;
                activated.countDown();
            }
        });
        CardReader cardReader = service.cardReader;
        assertEquals(0, cardReader.getConnectionState());
        cardReader.connect(found.get(0).getAddress());
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        assertEquals(2, cardReader.getConnectionState());
        assertEquals(2, cardReader.findCard());
        cardReader.activateCard((byte) 0x02);
        assertTrue(activated.await(5, TimeUnit.SECONDS));
        assertEquals(2, cardType[0]);
        assertTrue(cardReader.getCard() instanceof Iso14443bCard);

        try (DecodingServer server = new DecodingServer()) {
            ApduTransceiver.setServer("127.0.0.1", server.getPort());
            Iso14443bFrame frame = new Iso14443bFrame(cardReader);
            ApduTransceiver transceiver = new ApduTransceiver();
            byte[] reply = transceiver.send(frame.getFirstFrame());
            int relayed = 0;
            while (reply.length <= 300) {
                assertEquals(0x04, reply[0]);
                reply = transceiver.send(frame.transceive(reply));
                relayed++;
            }
            transceiver.close();
            assertTrue(relayed > 2);
            assertEquals(0x04, reply[0]);
            byte[] raw = Arrays.copyOfRange(reply, 3, reply.length);
            assertArrayEquals(card.data, raw);
            assertEquals(256, ((raw[0] & 0xff) << 8) | (raw[1] & 0xff));
            assertEquals("王小明", new String(raw, 4, 30, StandardCharsets.UTF_16LE).trim());
            Bitmap photo = BitmapFactory.decodeByteArray(raw, 4 + 256, raw.length - 4 - 256);
            assertEquals(102, photo.getWidth());
        }
    }
}
