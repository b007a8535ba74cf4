/*
 * Runs a Bluetooth LE probe screen that scans for devices advertising service 0x1FF8. It
 * subscribes to the queued characteristics one at a time, then writes candidate commands to 0xFF02
 * and, after a delay, checks for data on 0xFF01. The helper callbacks and tasks (BleScanCallback,
 * BleGattCallback, BleActivationTask, ProbePacketTask, MainThreadTask) are built with this
 * activity and share its public fields, such as gatt, ffChars, descriptorCursor, discovered,
 * stopped and the status and log text. Work is sequenced as scan, then subscribeNext until ffChars
 * is used up, then the sendNextProbe cycle driven by delayed tasks on the main-thread Handler.
 */
package cn.drasano.videooverlay;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * BLE GATT 探针。
 * <p>
 * 扫描 0x1FF8 服务的设备后:
 * <ol>
 *   <li>订阅所有带 CCCD 的通知特征</li>
 *   <li>向 0xFF02 逐个写入候选命令 (盲试激活)</li>
 *   <li>每个命令写入后等待 2.5 秒, 再检查 0xFF01 是否收到数据</li>
 * </ol>
 * 全部命令试完 0xFF01 仍无数据时, 需 HCI 抓包查看真实命令。
 */
public class BleProbeActivity extends Activity {
    private static final String TAG = "BleProbe";

    /**
     * startScan filters devices by this service UUID. Both UUIDs use the Bluetooth base UUID, so
     * shortUuid renders them as 0x1FF8 and 0x2902; 0x2902 is the standard Client Characteristic
     * Configuration descriptor that turns notifications on.
     */
    public static final UUID SVC       = UUID.fromString("00001ff8-0000-1000-8000-00805f9b34fb");
    public static final UUID DESC_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public BluetoothAdapter adapter;
    public BluetoothLeScanner scanner;
    public BleScanCallback scanCb;
    public BluetoothGatt gatt;

    public TextView statusView;
    public TextView logView;

    /**
     * Target for probe commands. While it is null, subscribeNext reports that blind probing is
     * impossible and sendNextProbe writes nothing.
     */
    public BluetoothGattCharacteristic charFF02;

    // 所有发现的特征 (订阅进行中时填充)
    public final LinkedHashMap<String, SampleChunk> discovered = new LinkedHashMap<>();
    /**
     * Characteristics in the order subscribeNext visits them. descriptorCursor is the index of the
     * next one, and the subscription pass ends once it reaches ffChars.size().
     */
    public final ArrayList<BluetoothGattCharacteristic> ffChars = new ArrayList<>();
    public int descriptorCursor;

    /**
     * Plain strings updated by the scanning, subscription and probe steps, instead of those steps
     * writing the views directly.
     */
    public String statusText = "准备…";
    public String logText = "";

    /**
     * Handler on the main looper. The UI refresh task, delayed probe steps and packet logging are
     * all posted here, so they run one after another on the main thread.
     */
    public final Handler main = new Handler(Looper.getMainLooper());

    // 界面刷新 (onResume 启动, onPause 停止)
    public final MainThreadTask pollRxRunnable = new MainThreadTask(2, this);

    public final BleGattCallback gattCallback = new BleGattCallback(0, this);

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFF0A0A0C);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(16));

        TextView title = new TextView(this);
        title.setText("BLE 0xFFF0 逆向 + 盲试激活");
        title.setTextColor(0xFF00D4FF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        root.addView(title);

        statusView = new TextView(this);
        statusView.setTextColor(0xFFFFD700);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusView.setPadding(0, dp(8), 0, dp(12));
        root.addView(statusView);

        logView = new TextView(this);
        logView.setTextColor(0xFFF5F5F7);
        logView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        logView.setTypeface(Typeface.MONOSPACE);
        logView.setLineSpacing(0f, 1.4f);
        root.addView(logView);

        sv.addView(root);
        setContentView(sv);

        // A missing BluetoothManager leaves adapter null, which startScan reports as Bluetooth
        // being off.
        BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        adapter = bm != null ? bm.getAdapter() : null;

        // Scanning starts at once; without permission, startScan requests it, and the scan is
        // retried from onRequestPermissionsResult.
        startScan();
    }

    @Override public final void onResume() {
        super.onResume();
        main.post(pollRxRunnable);
    }

    @Override public final void onPause() {
        super.onPause();
        main.removeCallbacks(pollRxRunnable);
    }

    @Override public final void onRequestPermissionsResult(int rc, String[] p, int[] r) {
        super.onRequestPermissionsResult(rc, p, r);
        // 2001 is the request code passed in startScan. The scan starts again only once every
        // permission is granted; a denial does not ask again.
        if (rc == 2001 && r.length > 0 && Arrays.stream(r).allMatch(g -> g == PackageManager.PERMISSION_GRANTED)) startScan();
    }

    @Override public final void onDestroy() {
        super.onDestroy();
        // Stops the scan and releases the GATT connection. Permission errors are swallowed so that
        // teardown still completes when Bluetooth permissions have been revoked.
        if (scanner != null && scanCb != null) {
            try { scanner.stopScan(scanCb); } catch (SecurityException ignored) {}
        }
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Throwable ignored) {}
        }
    }

    // --- 扫描 ---

    public final void startScan() {
        if (adapter == null || !adapter.isEnabled()) { statusText = "蓝牙未开"; return; }
        // API 31 and later need both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier releases need
        // fine location to receive BLE scan results.
        boolean hasPerm = Build.VERSION.SDK_INT >= 31
                ? (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                   && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                : (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (!hasPerm) {
            String[] p = Build.VERSION.SDK_INT >= 31
                    ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(this, p, 2001);
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { statusText = "BLE 扫描不可用"; return; }
        scanCb = new BleScanCallback(0, this);
        // Low-latency mode combined with the service-UUID filter, so only advertisers of SVC reach
        // scanCb.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        ArrayList<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SVC)).build());
        try {
            scanner.startScan(filters, settings, scanCb);
            statusText = "扫描 0x1FF8 设备…";
        } catch (SecurityException e) { statusText = "扫描权限不足"; }
    }

    /** 逐个订阅 ffChars 中的特征, 全部完成后开始盲试。 */
    public final void subscribeNext(BluetoothGatt g) {
        // Android's GATT client handles one outstanding operation at a time, so only one
        // characteristic is subscribed per call. When the cursor passes the end, probing starts
        // after a 1.5 s pause, but only if 0xFF02 was found.
        if (descriptorCursor >= ffChars.size()) {
            if (charFF02 != null) {
                statusText = "订阅完成, 开始盲试 0xFF02 激活命令…";
                main.postDelayed(new BleActivationTask(this, 0), 1500);
            } else {
                statusText = "订阅完成 (无 0xFF02, 无法盲试)";
            }
            return;
        }
        BluetoothGattCharacteristic c = ffChars.get(descriptorCursor);
        try {
            // Enables local notification routing first; the peer only starts sending once the CCCD
            // write below has been made.
            g.setCharacteristicNotification(c, true);
            BluetoothGattDescriptor d = c.getDescriptor(DESC_CCCD);
            // Without a CCCD there is nothing to write and no write completion to wait for, so the
            // cursor advances and the method recurses straight to the next characteristic.
            if (d == null) { descriptorCursor++; subscribeNext(g); return; }
            // Characteristics that support indications get the indication value; all others get
            // the notification value.
            byte[] v = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            // API 33 added writeDescriptor(descriptor, value), while older releases stage the
            // value on the descriptor first. After a write is issued, the cursor is left unchanged
            // here.
            if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(d, v);
            else { d.setValue(v); g.writeDescriptor(d); }
        } catch (SecurityException e) {
            // A permission failure skips this characteristic instead of ending the whole pass.
            descriptorCursor++;
            subscribeNext(g);
        }
    }

    /**
     * Example: 0000ff01-0000-1000-8000-00805f9b34fb ends with the base suffix, so it becomes
     * "0xFF01" from characters 4 to 8 upper-cased; any other UUID is cut to its first eight
     * characters.
     */
    public static String shortUuid(UUID u) {
        String s = u.toString();
        if (s.endsWith("-0000-1000-8000-00805f9b34fb"))
            return "0x" + s.substring(4, 8).toUpperCase(Locale.US);
        return s.substring(0, 8);
    }

    /**
     * Converts dp to pixels using the display density and rounds to the nearest pixel, e.g. 16 dp
     * at density 2.75 gives 44 px.
     */
    public final int dp(int dp) { return Math.round(getResources().getDisplayMetrics().density * dp); }

    // --- 单次命令试验结果 ---
    public int probeIndex;
    /**
     * The command being written in the current probe, taken from COMMANDS.
     */
    public byte[] currentCmd;
    /** Hex of the command that activated 0xFF01 (set by BleActivationTask). */
    public String lastMessage;
    /**
     * Length of the 0xFF01 entry in discovered just before currentCmd is written; 0 when nothing
     * has been recorded for that key.
     */
    public int ff01BytesBefore;

    /** 盲试下一个候选命令 (带 2.5 秒窗口监听 0xFF01)。 */
    public final void sendNextProbe() {
        // Once stopped is set, no further command is written or scheduled.
        if (stopped) return;
        // After all 15 entries of COMMANDS have been used, the status reports failure and no
        // further task is posted, which ends the chain.
        if (probeIndex >= COMMANDS.length) {
            statusText = "✗ " + COMMANDS.length + " 个命令试完, 0xFF01 仍无数据 — 需 HCI 抓包看真实命令";
            return;
        }
        currentCmd = COMMANDS[probeIndex];
        // discovered is keyed by shortUuid output, so "0xFF01" is the key for that characteristic.
        SampleChunk prev = discovered.get("0xFF01");
        ff01BytesBefore = prev != null ? prev.length : 0;
        // Incremented before the write, so the status shows a 1-based count (the first probe reads
        // 1/15), and the next call moves on even if this write fails.
        probeIndex++;
        // If gatt or charFF02 is missing, nothing is written, but the status update and the
        // delayed check below still happen.
        if (charFF02 != null && gatt != null) {
            try {
                int props = charFF02.getProperties();
                // Uses acknowledged writes when the characteristic supports them and falls back to
                // write-without-response otherwise.
                int writeType = (props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                // API 33 and later take the value and write type as arguments; older releases
                // stage both on the characteristic object first.
                if (Build.VERSION.SDK_INT >= 33) {
                    gatt.writeCharacteristic(charFF02, currentCmd, writeType);
                } else {
                    charFF02.setWriteType(writeType);
                    charFF02.setValue(currentCmd);
                    gatt.writeCharacteristic(charFF02);
                }
            } catch (SecurityException e) {
                Log.w(TAG, "writeFF02 perm fail");
            }
        }
        statusText = "盲试 " + probeIndex + "/" + COMMANDS.length
                + ": 写 0xFF02 = " + hexPreview(currentCmd, 16) + " …";
        // 2.5 秒后查 0xFF01 有没有变化
        main.postDelayed(new BleActivationTask(this, 1), 2500);
    }

    // 盲试候选命令
    public static final byte[][] COMMANDS = {
            {0x01},
            {0x01, 0x01},
            {0x01, 0x00},
            {0x00, 0x01},
            {0x0A},
            {(byte) 0xA5},
            {(byte) 0xAA},
            {0x5A},
            {(byte) 0xFF},
            {0x02},
            {0x03},
            {0x10},
            {(byte) 0xA5, 0x5A},
            {0x5A, (byte) 0xA5},
            {0x01, 0x02, 0x03, 0x04},
    };

    // --- 帮助 ---

    public static void logPacket(BleProbeActivity act, UUID uuid, byte[] value) {
        // Null values are ignored. Both the posted task and the log line work on the clone, so
        // later changes to the caller's array don't reach them.
        if (value == null) return;
        byte[] snapshot = value.clone();
        final String keyForLog = shortUuid(uuid);
        act.main.post(new ProbePacketTask(act, keyForLog, snapshot, 8));
        Log.i(TAG, keyForLog + " [" + value.length + "B] " + hexPreview(snapshot, 64));
    }

    public static String hexPreview(byte[] b, int limit) {
        // Shows at most limit bytes as space-separated upper-case hex pairs and appends "…" when
        // bytes were cut, e.g. 20 bytes with limit 16 gives 16 pairs followed by "…".
        int n = Math.min(b.length, limit);
        StringBuilder sb = new StringBuilder(n * 3);
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format(Locale.US, "%02X", b[i]));
        }
        if (b.length > limit) sb.append("…");
        return sb.toString();
    }

    /**
     * Checked first by sendNextProbe; when it is true, the probe chain does nothing further.
     */
    public boolean stopped;
}
