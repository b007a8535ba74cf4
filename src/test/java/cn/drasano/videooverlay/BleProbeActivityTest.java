/*
 * Tests the BLE probe screen with Robolectric's Bluetooth shadows. @Before puts one advertising
 * device into the scanner shadow. The activity scans and opens a GATT to that device, and
 * connect() completes the GATT with a service that holds 0xFF01 and 0xFF02. Time moves only as
 * advance() idles the main looper, so the probe's timed writes to 0xFF02 can be counted step by
 * step. The tests cover the command reported once 0xFF01 answers, giving up after every command,
 * and the permission request.
 */
package cn.drasano.videooverlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The BLE probe against a GATT with 0xFF01 (notify) and 0xFF02 (write), through Robolectric's
 * Bluetooth shadows: scan → connect → subscribe → commands on 0xFF02 every 2.5 s.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BleProbeActivityTest {
    /**
     * 0xFF01 and 0xFF02 written out in full on the Bluetooth base UUID, since the GATT objects
     * take full UUIDs.
     */
    static final UUID FF01 = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    static final UUID FF02 = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    /**
     * The probe's GATT is read back from this device's shadow, so each test relies on the probe
     * having connected to it.
     */
    BluetoothDevice device;
    BluetoothGattCharacteristic ff01;

    /**
     * One scan result, at RSSI -50 and the current elapsed-realtime timestamp, is queued before
     * each test for whatever scan the activity starts.
     */
    @Before
    public void advertiseDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(device).setName("RC-GPS");
        // flags, 16-bit service UUID 0x1FF8, name "RC-GPS"
        byte[] adv = {2, 1, 6, 3, 3, (byte) 0xF8, 0x1F, 7, 9, 'R', 'C', '-', 'G', 'P', 'S'};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * Called before building the activity so that it can scan at once; the permission test calls
     * it only after it has seen the request.
     */
    static void grantBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Connects the GATT the probe opened, with 0xFF01 (notify + CCCD) and 0xFF02 (write). */
    BluetoothGatt connect() {
        // get(0) requires that the activity has already opened a GATT, which needs permissions and
        // a scan hit; otherwise the list is empty and this throws.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService svc = new BluetoothGattService(BleProbeActivity.SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ff01 = new BluetoothGattCharacteristic(FF01, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        ff01.addDescriptor(new BluetoothGattDescriptor(BleProbeActivity.DESC_CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(ff01);
        svc.addCharacteristic(new BluetoothGattCharacteristic(FF02, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt sg = shadowOf(gatt);
        sg.addDiscoverableService(svc);
        // Status 0 is GATT_SUCCESS, and idling runs the work the activity posts on connection, so
        // the subscription is finished when connect() returns, as the first status check needs.
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    /**
     * idleFor advances the looper clock and runs each delayed message that falls due, so the
     * number of 2.5 s command slots in a call is exact.
     */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void commandAnsweredOnFf01IsReportedAsTheActivationCommand() throws Exception {
        grantBluetooth();
        BleProbeActivity act = Robolectric.buildActivity(BleProbeActivity.class).setup().get();
        BluetoothGatt gatt = connect();
        assertEquals("订阅完成, 开始盲试 0xFF02 激活命令…", act.statusText);

        advance(1500 + 2500 + 2500); // third command written
        // The first write comes 1500 ms after subscribing and one more every 2500 ms, so after
        // 6500 ms the third command, 01 00, is the latest write.
        assertArrayEquals(new byte[]{0x01, 0x00}, shadowOf(gatt).getLatestWrittenBytes());
        // Three bytes arrive on 0xFF01 while 01 00 is the latest write; the next 2500 ms slot is
        // where the probe credits them to that command.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ff01, new byte[]{0x11, 0x22, 0x33});
        advance(2500);

        assertEquals("✓✓ 激活成功! 0xFF02 命令 = 01 00 — 0xFF01 开始推数据!", act.statusText);
        advance(500); // screen refresh
        assertEquals(act.statusText, act.statusView.getText().toString());
        assertTrue(act.logView.getText().toString().startsWith("0xFF01  3 B  11 22 33"));
        // Ten more seconds would span four command slots, so if the latest write is still 01 00
        // then nothing was sent after the success.
        advance(10_000);
        assertArrayEquals(new byte[]{0x01, 0x00}, shadowOf(gatt).getLatestWrittenBytes()); // probing stopped
        saveScreen(act.getWindow().getDecorView(), "ble_probe.png");
    }

    @Test
    public void withoutAnAnswerEveryCommandIsTried() {
        grantBluetooth();
        BleProbeActivity act = Robolectric.buildActivity(BleProbeActivity.class).setup().get();
        BluetoothGatt gatt = connect();
        // The 15th command is written at 1500 + 14 × 2500 = 36 500 ms; the extra 2500 ms lets its
        // wait run out, and 01 02 03 04 is then the last write.
        advance(1500 + 15 * 2500);
        assertArrayEquals(new byte[]{0x01, 0x02, 0x03, 0x04}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(act.statusText, act.statusText.startsWith("✗ 15 个命令试完, 0xFF01 仍无数据"));
    }

    @Test
    public void missingPermissionsAreRequestedAndTheScanStartsOnceGranted() {
        BleProbeActivity act = Robolectric.buildActivity(BleProbeActivity.class).setup().get();
        // Without the grants, setup must ask for both permissions and must not connect, so no GATT
        // exists yet.
        ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, asked);
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        // A denial is not answered with another request.
        act.onRequestPermissionsResult(2001, asked, new int[]{-1, -1});
        assertSame(request, shadowOf(act).getLastRequestedPermission());

        grantBluetooth();
        // Result 0 is PERMISSION_GRANTED; the activity then scans, finds the @Before device and
        // opens one GATT to it.
        act.onRequestPermissionsResult(2001, asked, new int[]{0, 0});
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        assertNotNull(act.gatt);
    }

    /**
     * The view must already be laid out, because a zero width or height makes createBitmap throw;
     * NATIVE graphics mode is what makes the draw produce real pixels.
     */
    static void saveScreen(View v, String name) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
