/*
 * Drives LiveDashboardActivity through Robolectric. Shadow advertisements feed its scan, and
 * shadow GATTs expose the services of a GPS device and a camera. Notification packets built here
 * push positions and camera frames into the activity. Laps are laid out in metres on a flat grid
 * and converted to latitude and longitude, and fixes come at fixed steps, so lap and delta times
 * work out exactly. A test advertises a device, then start() builds the activity, connectGps()
 * clicks its row and completes the GATT, fix() sends positions, and click() finds a view by its
 * text and lets frames run. The tests also cover the VBO export, the requests to turn Bluetooth on
 * and to grant permission, reconnecting after a drop, and the framing and CRCs of camera commands.
 */
package cn.drasano.videooverlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.overlay.BleScanner;
import ble.CameraCommand;
import ble.DjiBleClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveDashboardActivityTest {
    /**
     * LAT0 and LON0 are the origin of the metre grid; fix() converts east and north offsets from
     * this point.
     */
    private static final double LAT0 = 31.2;
    private static final double LON0 = 121.5;
    private static final long T0 = 600_000L; // 10:00.000 past the hour
    /** One lap, 12 fixes a second apart, over the line between (0,-10) and (0,10) at 11.5 s. */
    private static final double[][] LOOP = {{0, 20}, {0, 40}, {0, 60}, {15, 75}, {30, 60}, {30, 40}, {30, 20},
            {30, 0}, {30, -20}, {15, -30}, {0, -10}, {0, 10}};

    private BluetoothAdapter adapter;
    private BluetoothDevice gps;
    /**
     * Set by connectGps and needed by fix(), so every fix must follow connectGps in the same test.
     */
    private BluetoothGattCharacteristic gpsChar;

    @Before
    public void bluetoothOn() {
        // The lap timer's frame callback posts itself every frame: frames run only as the clock moves
        // (settle), and posted work waits behind a pending layout pass until then.
        ShadowChoreographer.setPaused(true);
        // These are the same permission strings as the Manifest constants, granted for every test;
        // one test later denies the scan permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        gps = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
    }

    /**
     * setup() runs create, start and resume and the first layout, so views can be found by text as
     * soon as this returns.
     */
    private LiveDashboardActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveDashboardActivity.class);
        return Robolectric.buildActivity(LiveDashboardActivity.class, intent).setup().get();
    }

    /**
     * Each call queues one scan result, built with the long ScanResult constructor at RSSI -50
     * with the parsed record; a device shows up only if its advertise() call comes before start().
     */
    private void advertise(BluetoothDevice device, String hexAdvertisement) {
        ScanRecord record = ScanRecord.parseFromBytes(hex(hexAdvertisement));
        ScanResult result = new ScanResult(device, 0x11, 1, 0, 255, 127, -50, 0, record, 0L);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    /** GPS row → connect → services → notifications on. */
    private BluetoothGatt connectGps(LiveDashboardActivity activity) {
        click(activity, "RC-GPS");
        // The first GATT on the device is the one the row click opened; click() fails first if no
        // row shows the name.
        BluetoothGatt gatt = shadowOf(gps).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BleScanner.SERVICE_UUID, 0);
        gpsChar = new BluetoothGattCharacteristic(BleScanner.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 0x11 is descriptor PERMISSION_READ (0x01) combined with PERMISSION_WRITE (0x10), so the
        // activity can write the descriptor to turn on notifications.
        gpsChar.addDescriptor(new BluetoothGattDescriptor(BleScanner.CLIENT_CONFIG_UUID, 0x11));
        service.addCharacteristic(gpsChar);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gps).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        settle();
        // Every GPS test starts from this state, so a setup that doesn't reach it fails here
        // instead of later.
        assertEquals(8, activity.bleState);
        return gatt;
    }

    /** A GPS fix at x metres east and y metres north of the start, heading north unless moving. */
    private void fix(BluetoothGatt gatt, long time, double x, double y, double heading) {
        // A degree of latitude is taken as 110 540 m, and a degree of longitude as 111 320 m × cos
        // 31.2°. For example, 10 m north is 31.2 + 0.0000905 degrees.
        double lat = LAT0 + y / 110540.0;
        double lon = LON0 + x / (111320.0 * Math.cos(Math.toRadians(LAT0)));
        ByteBuffer packet = ByteBuffer.allocate(20);
        // The time is stored in 2 ms units in three big-endian bytes, so any bits above 24 are
        // dropped. T0 = 600 000 ms gives 300 000 = 0x0493E0.
        int header = (int) (time / 2);
        packet.put((byte) (header >> 16)).put((byte) (header >> 8)).put((byte) header);
        packet.put((byte) (1 << 6 | 12));
        // ByteBuffer writes big-endian by default; each coordinate is a signed int in 1e-7
        // degrees, and 121.5 × 1e7 still fits in an int.
        packet.putInt((int) Math.round(lat * 1e7)).putInt((int) Math.round(lon * 1e7));
        // The heading is in hundredths of a degree; the other two shorts and the two bytes after
        // them are the same in every packet.
        packet.putShort((short) 5100).putShort((short) 6000).putShort((short) Math.round(heading * 100));
        packet.put((byte) 8).put((byte) 12);
        // The 3 + 1 + 4 + 4 + 2 + 2 + 2 + 1 + 1 bytes fill the 20-byte buffer exactly, and they
        // are delivered as a notification from gpsChar.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, gpsChar, packet.array());
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp")
    public void gpsLapsShowOnTheDashboard() throws Exception {
        advertise(gps, "020106 0303F81F 0709" + ascii("RC-GPS"));
        LiveDashboardActivity activity = start();
        BluetoothGatt gatt = connectGps(activity);
        // The first fix comes before 设起跑线; the line in LOOP, from (0,-10) to (0,10), runs through
        // this origin.
        fix(gatt, T0, 0, 0, 0);
        assertEquals(9, activity.bleState);
        screenshot(activity, "live-connect.png");
        click(activity, "进入仪表盘");
        assertTrue(activity.gpsConnected);
        click(activity, "设起跑线");
        // Lap 1: 1 s a step around the loop, over the line between (0,-10) and (0,10).
        double[][] lap1 = {{0, 20}, {0, 40}, {0, 60}, {15, 75}, {30, 60}, {30, 40}, {30, 20}, {30, 0},
                {30, -20}, {15, -30}, {0, -10}, {0, 10}};
        long time = T0;
        for (double[] p : lap1) {
            fix(gatt, time += 1000, p[0], p[1], 0);
        }
        // Fixes land at T0 + 1 s … T0 + 12 s. (0,-10) at +11 s and (0,10) at +12 s put y = 0
        // halfway, at +11.5 s. Counted from the fix at T0, the lap is 11 500 ms, within 2 ms for
        // rounding.
        assertEquals(11_500, activity.lastLapTime, 2);
        // Lap 2: 0.8 s a step, over the line again.
        double[][] lap2 = {{0, 35}, {0, 60}, {15, 75}, {30, 60}, {30, 35}, {30, 10}, {30, -15}, {15, -30},
                {0, -10}, {0, 10}};
        for (double[] p : lap2) {
            fix(gatt, time += 800, p[0], p[1], 0);
        }
        // This fix starts lap 3 so there is a point to compare with the best lap, and the 20 ms
        // idle lets a frame pass the numbers to cameraView.
        fix(gatt, time + 1000, 0, 35, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        // Lap 2's 9th and 10th fixes come at T0 + 19.2 s and T0 + 20.0 s, so the line is crossed
        // at +19.6 s. 19 600 − 11 500 = 8100 ms, which beats lap 1 and is therefore the best lap.
        assertEquals(8_100, activity.lastLapTime, 2);
        assertEquals(activity.lastLapTime, activity.bestLap.bits);
        assertEquals(2, activity.lapTracker.pointCount);
        assertEquals(activity.bestLap.bits, activity.cameraView.bestLapMillis);
        assertEquals(activity.lastLapTime, activity.cameraView.lastLapMillis);
        assertTrue(activity.cameraView.hasBaseline);
        // 1.4 s (+ the fix's age at the frame, under 20 ms) into lap 3 at 35 m, where the best lap
        // (lap 2) was at 1.3 s.
        assertEquals(1400 + 10 - 1300, activity.cameraView.deltaMillis, 10);
        screenshot(activity, "live-dashboard.png");
    }

    @Test
    public void aNoFixPacketBetweenTheFixesAroundTheLineLosesNoLap() {
        advertise(gps, "020106 0303F81F 0709" + ascii("RC-GPS"));
        LiveDashboardActivity activity = start();
        BluetoothGatt gatt = connectGps(activity);
        fix(gatt, T0, 0, 0, 0);
        click(activity, "进入仪表盘");
        click(activity, "设起跑线");
        long time = T0;
        for (int lap = 1; lap <= 2; lap++) {
            for (double[] p : LOOP) {
                // The no-fix packet goes in just before the fix at (0,10), between the two fixes
                // on either side of the line.
                if (p[1] == 10) {
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, gpsChar,
                            hex("000000 3F 7FFFFFFF 7FFFFFFF FFFF FFFF FFFF FF FF"));
                }
                fix(gatt, time += 1000, p[0], p[1], 0);
            }
            // Lap 1 from the line's fix, lap 2 a full loop: each crossing half a step before (0,10).
            assertEquals(lap == 1 ? 11_500 : 12_000, activity.lastLapTime, 2);
        }
        assertEquals(2, activity.lapTracker.pointCount);
    }

    @Test
    public void aLapAcrossTheGpsTimeWrapIsContinuous() throws Exception {
        advertise(gps, "020106 0303F81F 0709" + ascii("RC-GPS"));
        LiveDashboardActivity activity = start();
        BluetoothGatt gatt = connectGps(activity);
        long time = 4_194_304L - 5_000; // packet times wrap to 0 between the 5th and 6th fix
        fix(gatt, time, 0, 0, 0);
        click(activity, "进入仪表盘");
        click(activity, "设起跑线");
        for (double[] p : LOOP) {
            fix(gatt, time += 1000, p[0], p[1], 0);
        }
        // The lap is still 11 500 ms, so the wrap in packet time does not change the lap time.
        assertEquals(11_500, activity.lastLapTime, 2);
        click(activity, "停止计圈");
        click(activity, "仍然导入分析");

        // The path comes from the result intent that 仍然导入分析 sets before the activity finishes.
        File vbo = new File(shadowOf(activity).getResultIntent().getStringExtra("vboFilePath"));
        List<String> lines = Files.readAllLines(vbo.toPath(), StandardCharsets.UTF_8);
        int data = lines.indexOf("[data]");
        for (int i = 0; i < LOOP.length; i++) {
            // Rows are one second apart from startedAt even though the packet time wraps. Each
            // row's time of day is printed as HHMMSS.sss, so 600 000 ms into the day reads
            // 001000.000.
            long day = (activity.startedAt + i * 1000L) % 86_400_000L;
            assertTrue(lines.get(data + 1 + i).startsWith(String.format(java.util.Locale.US, "012 %02d%02d%06.3f ",
                    day / 3_600_000, day / 60_000 % 60, day % 60_000 / 1000.0)));
        }
    }

    @Test
    public void importWritesTheVboFileAndResult() throws Exception {
        advertise(gps, "020106 0303F81F 0709" + ascii("RC-GPS"));
        LiveDashboardActivity activity = start();
        BluetoothGatt gatt = connectGps(activity);
        fix(gatt, T0, 0, 0, 0);
        click(activity, "进入仪表盘");
        click(activity, "设起跑线");
        // Three fixes reach the activity, but the export reports two samples: the two that come
        // after the 设起跑线 click.
        fix(gatt, T0 + 1000, 0, 10, 0);
        fix(gatt, T0 + 2000, 0, 20, 0);
        click(activity, "停止计圈");
        click(activity, "仍然导入分析");

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(2, result.getIntExtra("sampleCount", 0));
        File vbo = new File(result.getStringExtra("vboFilePath"));
        // The file name comes from startedAt, under livedash in the cache directory.
        assertEquals(new File(activity.getCacheDir(), "livedash/session_" + activity.startedAt + ".vbo"), vbo);
        List<String> lines = Files.readAllLines(vbo.toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.contains("Samples: 2"));
        int data = lines.indexOf("[data]");
        // Exactly two rows follow the [data] line, one for each sample.
        assertEquals(lines.size(), data + 3);
        // Time of day counts from startedAt at the first fix; minutes of latitude, negated longitude.
        long day = activity.startedAt % 86_400_000L;
        String time = String.format(java.util.Locale.US, "%02d%02d%06.3f",
                day / 3_600_000, day / 60_000 % 60, day % 60_000 / 1000.0);
        // The first row is the fix 10 m north: 31.2° + 10/110 540° is 31.2000905°, and × 60 that
        // gives 1872.00543 minutes. 121.5° × 60 = 7290 minutes, written negated.
        assertEquals("012 " + time + " +01872.00543 -07290.00000 060.000 000.00 +00010.00", lines.get(data + 1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dashboardNeedsTheGps() {
        LiveDashboardActivity activity = start();
        // Nothing is advertised in this test, so no GPS row can be connected before the click.
        assertEquals(5, activity.bleState);
        click(activity, "进入仪表盘");
        assertEquals("请先连接 GPS 测速设备", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.gpsConnected);
    }

    @Test
    public void bluetoothOffOrNoPermissionIsRequestedThenScanned() {
        shadowOf(adapter).setEnabled(false);
        LiveDashboardActivity activity = start();
        assertEquals(3, activity.bleState);
        click(activity, "开启蓝牙");
        // The shadow records the enable request instead of showing the system dialog, and the test
        // replies with receiveResult.
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        // The adapter is switched on in the shadow before RESULT_OK is delivered, so the adapter
        // is on when the result arrives.
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertEquals(5, activity.bleState);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.BLUETOOTH_SCAN");
        activity = start();
        // A new activity, started with the scan permission denied, starts in state 4; its request
        // uses code 1001 and asks for the permissions that are then granted.
        assertEquals(4, activity.bleState);
        click(activity, "授予蓝牙权限");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[] {0, 0});
        assertEquals(5, activity.bleState);
    }

    @Test
    public void gpsDroppedBeforeItsServicesReconnects() {
        advertise(gps, "020106 0303F81F 0709" + ascii("RC-GPS"));
        LiveDashboardActivity activity = start();
        click(activity, "RC-GPS");
        // Status 133 drops the link before any services are found, and the state changes at once.
        shadowOf(gps).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(10, activity.bleState);
        // The reconnect is delayed: only after 1500 ms does the state move on, and a second GATT
        // shows that a new connection was opened rather than the first one reused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(6, activity.bleState);
        assertEquals(2, shadowOf(gps).getBluetoothGatts().size());
    }

    @Test
    public void cameraConnectsAndTogglesRecording() {
        BluetoothDevice camera = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        // The camera's advertisement holds only flags and a name; it is connected through the 连接相机
        // button, not through a device row.
        advertise(camera, "020106 0C09" + ascii("OsmoAction4"));
        LiveDashboardActivity activity = start();
        click(activity, "连接相机");
        assertEquals(6, activity.cameraState);
        BluetoothGatt gatt = shadowOf(camera).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(DjiBleClient.serviceUuid, 0);
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(DjiBleClient.notifyCharUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        status.addDescriptor(new BluetoothGattDescriptor(DjiBleClient.descriptorUuid, 0x11));
        service.addCharacteristic(status);
        service.addCharacteristic(new BluetoothGattCharacteristic(DjiBleClient.writeCharUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(camera).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        settle();

        // After settle() the latest write is the first request the activity sends: 51 bytes,
        // 0x0019 big-endian at bytes 12 and 13, and both CRCs valid.
        byte[] request = shadowOf(gatt).getLatestWrittenBytes();
        assertEquals(7, activity.cameraState);
        assertEquals(51, request.length);
        assertEquals(0x0019, (request[12] & 255) << 8 | request[13] & 255);
        assertCrcs(request);

        receive(gatt, status, "AA 1B 00 20 00 00 00 00 01 00 64 2C 00 19 33 FF 00 00 00 00 00 00 00 70 A2 47 9E");
        receive(gatt, status, "AA 33 00 02 00 00 00 00 05 00 9A EF 00 19 33 FF 00 00 06 60 60 1F 11 22 33"
                + " 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 02 00 00 00 00 00 00 B1 64 1F C6");
        // The two status frames above, delivered as notifications, must move cameraState to 8
        // before recording can start.
        assertEquals(8, activity.cameraState);
        click(activity, "开始录制");
        // Clicking 开始录制 must write exactly this frame.
        assertArrayEquals(hex("AA 1B 00 02 00 00 00 00 04 00 65 7E 1D 03 33 FF 00 00 00 00 00 00 00 87 BF CA 25"),
                shadowOf(gatt).getLatestWrittenBytes());
        receive(gatt, status, "AA 17 00 20 00 00 00 00 08 00 37 7C 1D 03 00 00 00 00 00 5A D6 60 EC");
        assertEquals(9, activity.cameraState);
        // The frame that answers the record command moves the state to 9, and the client is still
        // notifying afterwards.
        assertTrue(activity.cameraClient.notifying);
    }

    private static void receive(BluetoothGatt gatt, BluetoothGattCharacteristic status, String frame) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, status, hex(frame));
        // Settling after each frame lets any reply the activity posts be written before the next
        // frame or assertion.
        settle();
    }

    private static void assertCrcs(byte[] frame) {
        int n = frame.length;
        // The 16-bit CRC sits little-endian in bytes 10 and 11; masking with 255 stops the sign
        // extension of Java bytes.
        assertEquals(CameraCommand.crc16(frame), (frame[10] & 255) | (frame[11] & 255) << 8);
        // The 32-bit CRC covers all but the last four bytes and is stored little-endian in them;
        // it is compared as a long so that values of 2^31 and above stay positive.
        assertEquals(CameraCommand.crc32(frame, n - 4), (frame[n - 4] & 255L) | (frame[n - 3] & 255L) << 8
                | (frame[n - 2] & 255L) << 16 | (frame[n - 1] & 255L) << 24);
    }

    /** Ten frames: each ends a layout pass, and the work posted behind it runs. */
    private static void settle() {
        // 17 ms is about one 60 Hz frame. With the choreographer paused, each step lets one frame
        // and the messages waiting behind it run, which takes about 170 ms in all.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        }
    }

    private static void click(Activity activity, String text) {
        // The test fails with the text it was looking for if no view shows it. The settle after
        // the click lets the handlers' posted work finish first.
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text, view != null);
        view.performClick();
        settle();
    }

    /**
     * Matching is by substring, and each view is checked before its children, so a row whose text
     * includes the name is found.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched last to first, so when several views contain the text, the one
            // added later wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        settle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String ascii(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Each char becomes two uppercase hex digits, for writing advertisement name fields in
            // the hex strings.
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }

    private static byte[] hex(String text) {
        String digits = text.replace(" ", "");
        // Spaces are removed and each two digits make one byte; an odd last digit is dropped, and
        // the (byte) cast turns 0x80–0xFF into negative bytes.
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
