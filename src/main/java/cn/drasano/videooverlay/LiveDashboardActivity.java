/*
 * Runs a live lap-timing screen fed by a BLE GPS scanner and an action-camera client. onCreate
 * stacks two full-size pages in rootFrame. refreshUi shows one of them according to gpsConnected,
 * and it rebuilds labels, the device rows and the action listener from bleState, cameraState, the
 * scanner's device map and the lap tracker. The scanner reports through setState. Fixes arrive
 * through onGpsFix, which records them once the start line is set; after timing starts, it also
 * adds up distance and closes a lap at each start-line crossing, keeping the best lap's trace.
 * Buttons dispatch through LiveDashboardClickListener by mode number.
 */
package cn.drasano.videooverlay;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.overlay.BleScanner;
import app.overlay.ConvexHullBuilder;
import app.overlay.GattUtils;
import app.overlay.GpsFix;
import app.overlay.LapTimerView;
import app.overlay.LongBitSet;
import app.overlay.ScanDevice;
import app.overlay.ValuePair;
import ble.DjiBleClient;
import state.ConnectionState;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Live dashboard, started for a result by VideoOverlayPlugin.openLiveDashboard. Its views are built
 * in code: a connection page (BLE GPS scan and device rows, the action camera) and the lap timer.
 * Between "设起跑线" and "停止计圈" every valid fix is recorded and laps are timed across the start
 * line; importing the session writes a VBO file and finishes with RESULT_OK, vboFilePath and
 * sampleCount.
 */
public class LiveDashboardActivity extends Activity {
    public static final int IDLE = 1;
    /** GPS packet times wrap every 2^22 ms, the period TrackUtils.writeTrackFile unwraps. */
    private static final long WRAP_MILLIS = 4_194_304L;
    /**
     * Indexed by ConnectionState.ordinalOf(cameraState) in refreshUi, so that index must stay
     * within the eleven entries, 0 to 10.
     */
    private static final String[] CAMERA_STATES = {"相机未连接", "设备不支持蓝牙", "蓝牙未开启", "需要蓝牙权限",
            "搜索相机…", "连接相机…", "相机握手中…", "相机已连接", "相机录制中", "相机已断开", "相机连接失败"};

    public DjiBleClient cameraClient;
    public int cameraState = 1;
    public BleScanner gpsScanner;
    /**
     * Starts at 1, the same value disconnectDevice reports, for which refreshUi offers a scan.
     */
    public int bleState = 1;
    /** The lap timer view is shown. */
    public boolean gpsConnected;
    public GpsFix lastFix;
    public long lastFixTime;
    /** The latest valid fix: steps and line crossings run from it, not from a no-fix packet. */
    private GpsFix lastValidFix;
    /**
     * Every valid fix received while the tracker is ready, in arrival order; the import popup
     * writes these to the VBO file.
     */
    public final ArrayList<GpsFix> gpsFixes = new ArrayList<>();
    public final ConvexHullBuilder lapTracker = new ConvexHullBuilder();
    /** bits: today's best lap in ms; child: its ValuePair trace of distance and time, null before a lap. */
    public final LongBitSet bestLap = new LongBitSet(-1L, null);
    /**
     * Duration in ms of the most recently completed lap; -1 until a lap completes.
     */
    public long lastLapTime = -1L;
    public long startedAt;
    public FrameLayout rootFrame;
    public LapTimerView cameraView;
    public String deviceName;
    public boolean usingSpp;
    public SppClient sppClient;

    private String statusText = "未连接";
    private FrameTickCallback frameTick;
    private View connectPage;
    private View dashPage;
    private TextView gpsStatusView;
    private TextView actionButton;
    private LinearLayout deviceList;
    private TextView cameraStatusView;
    private TextView cameraButton;
    private TextView lineButton;
    private TextView recordButton;

    /** A classic Bluetooth (SPP) GPS link. Nothing provides one, so sppClient stays null. */
    public interface SppClient {
        void connect(BluetoothDevice device);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both pages are added full size to this frame, and refreshUi keeps one of them gone at
        // any time.
        rootFrame = new FrameLayout(this);
        rootFrame.setBackgroundColor(0xFF0A0A0C);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dpToPx(20), dpToPx(16), dpToPx(20), dpToPx(16));
        TextView title = label("实时仪表盘", 22, 0xFFF5F5F7);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        page.addView(title);
        gpsStatusView = label("", 15, 0xFFAAAAAA);
        addRow(page, gpsStatusView);
        actionButton = (TextView) createStatusButton(0xFF2A2A35, 0xFFF5F5F7, "扫描");
        addRow(page, actionButton);
        deviceList = new LinearLayout(this);
        deviceList.setOrientation(LinearLayout.VERTICAL);
        addRow(page, deviceList);
        cameraStatusView = label("", 15, 0xFFAAAAAA);
        addRow(page, cameraStatusView);
        cameraButton = (TextView) createStatusButton(0xFF2A2A35, 0xFFF5F5F7, "连接相机");
        // The mode number is the only link between each button and its action in
        // LiveDashboardClickListener; the close and back buttons share mode 4.
        cameraButton.setOnClickListener(new LiveDashboardClickListener(1, this));
        addRow(page, cameraButton);
        View enter = createStatusButton(0xFFE10600, 0xFFFFFFFF, "进入仪表盘");
        enter.setOnClickListener(new LiveDashboardClickListener(2, this));
        addRow(page, enter);
        View close = createStatusButton(0xFF2A2A35, 0xFFF5F5F7, "关闭");
        close.setOnClickListener(new LiveDashboardClickListener(4, this));
        addRow(page, close);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        connectPage = scroll;
        rootFrame.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout dash = new FrameLayout(this);
        cameraView = new LapTimerView(this);
        dash.addView(cameraView, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout bar = new LinearLayout(this);
        lineButton = (TextView) createStatusButton(0xFF00D4FF, 0xFF0A0A0C, "设起跑线");
        lineButton.setOnClickListener(new LiveDashboardClickListener(5, this));
        recordButton = (TextView) createStatusButton(0xFF2A2A35, 0xFFF5F5F7, "开始录制");
        recordButton.setOnClickListener(new LiveDashboardClickListener(3, this));
        View back = createStatusButton(0xFF2A2A35, 0xFFF5F5F7, "返回");
        back.setOnClickListener(new LiveDashboardClickListener(4, this));
        // The three dashboard buttons sit in a top-right bar, each with an 8 dp left margin.
        for (View button : new View[] {lineButton, recordButton, back}) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.leftMargin = dpToPx(8);
            bar.addView(button, params);
        }
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        barParams.setMargins(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        dash.addView(bar, barParams);
        dashPage = dash;
        rootFrame.addView(dash, new FrameLayout.LayoutParams(-1, -1));
        setContentView(rootFrame);

        // Created after the views and before the first refresh, because refreshUi reads
        // gpsScanner.devices and cameraClient.notifying.
        gpsScanner = new BleScanner(this, this);
        cameraClient = new DjiBleClient(this, this);
        frameTick = new FrameTickCallback(this, 1);
        // Posted once here and removed in onDestroy.
        Choreographer.getInstance().postFrameCallback(frameTick);
        refreshUi();
        startBleScan();
    }

    @Override
    protected void onDestroy() {
        // Shuts down the GPS scanner the same way disconnectDevice does. The camera scan is
        // stopped only when it is running and has both a scanner and a callback, and a
        // SecurityException from stopScan is ignored.
        Choreographer.getInstance().removeFrameCallback(frameTick);
        BleScanner scanner = gpsScanner;
        scanner.stopScan();
        scanner.targetDevice = null;
        scanner.mainHandler.removeCallbacks(scanner.timeoutTask);
        scanner.closeGatt();
        DjiBleClient camera = cameraClient;
        if (camera.scanning && camera.scanner != null && camera.scanCallback != null) {
            try {
                camera.scanner.stopScan(camera.scanCallback);
            } catch (SecurityException e) {
            }
        }
        camera.scanning = false;
        camera.closeGatt();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1001 is the permission request code used by requestBluetoothEnable. The scan is retried
        // whatever the result, and startBleScan reports the permission state again if it is still
        // missing.
        if (requestCode == 1001) {
            startBleScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1002 is the enable-Bluetooth request. The scan is retried whatever the user chose, and
        // startBleScan reports Bluetooth as off if it still is.
        if (requestCode == 1002) {
            startBleScan();
        }
    }

    /**
     * GPS states 8 (subscribed), 9 (receiving) and 10 (reconnecting) count as connected.
     */
    public static boolean isActiveState(int state) {
        return state == 8 || state == 9 || state == 10;
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel: at density 2.625, 20 dp is 52.5, which becomes 53.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a clickable TextView with a rounded, coloured background; callers cast it to
     * TextView when they change its text later.
     */
    public View createStatusButton(int backgroundColor, int textColor, String text) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(dpToPx(10));
        button.setBackground(background);
        button.setClickable(true);
        return button;
    }

    /** Called by the GPS scanner for each of its state changes. */
    public void setState(int state, String message) {
        bleState = state;
        statusText = message;
        // Every scanner state change rebuilds the whole UI, including the device rows.
        refreshUi();
    }

    public void refreshUi() {
        connectPage.setVisibility(gpsConnected ? View.GONE : View.VISIBLE);
        dashPage.setVisibility(gpsConnected ? View.VISIBLE : View.GONE);
        gpsStatusView.setText("GPS: " + statusText
                + (deviceName != null && isActiveState(bleState) ? "  (" + deviceName + ")" : ""));
        String action;
        int task;
        // The action label and task follow bleState: 3 offers enabling Bluetooth (task 0), 4 a
        // permission request (task 1), 6 to 10 a disconnect (task 3), and anything else a scan
        // (task 2). Each refresh installs a new listener.
        if (bleState == 3) {
            action = "开启蓝牙";
            task = 0;
        } else if (bleState == 4) {
            action = "授予蓝牙权限";
            task = 1;
        } else if (bleState >= 6 && bleState <= 10) {
            action = "断开 GPS";
            task = 3;
        } else {
            action = "扫描 GPS 设备";
            task = 2;
        }
        actionButton.setText(action);
        actionButton.setOnClickListener(new LiveDashboardClickListener(6, new LiveDashboardTask(this, task)));
        // Rows are rebuilt from the scanner's map on every refresh; an empty or null display name
        // shows as "?".
        deviceList.removeAllViews();
        for (Object value : gpsScanner.devices.values()) {
            ScanDevice device = (ScanDevice) value;
            String name = device.displayName == null || device.displayName.isEmpty() ? "?" : device.displayName;
            TextView row = label(name + "   " + device.address + "   " + device.rssi + " dBm", 15, 0xFFF5F5F7);
            row.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
            row.setBackgroundColor(0xFF14141A);
            row.setOnClickListener(new LiveDeviceClickListener(this, device, 0));
            addRow(deviceList, row);
        }
        int camera = ConnectionState.ordinalOf(cameraState);
        cameraStatusView.setText(CAMERA_STATES[camera]);
        // Camera index 3 asks for permission, 4 to 6 show progress, 7 and 8 offer a disconnect,
        // and every other index offers a connect.
        cameraButton.setText(camera == 3 ? "授予蓝牙权限" : camera >= 4 && camera <= 6 ? "连接中…"
                : camera == 7 || camera == 8 ? "断开相机" : "连接相机");
        recordButton.setText(cameraClient.notifying ? "停止录制" : "开始录制");
        // The start-line button switches to "停止计圈" while lapTracker.ready is set.
        lineButton.setText(lapTracker.ready ? "停止计圈" : "设起跑线");
    }

    public void startBleScan() {
        BleScanner scanner = gpsScanner;
        // Checks run in order: adapter, permissions, Bluetooth enabled, LE scanner. The first
        // failure reports its status (2 unsupported, 4 permission, 3 off) and returns without
        // scanning.
        if (scanner.adapter == null) {
            scanner.reportStatus(2, "设备不支持蓝牙");
            return;
        }
        for (String permission : BleScanner.requiredPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                scanner.reportStatus(4, "需要蓝牙权限");
                return;
            }
        }
        if (!scanner.adapter.isEnabled()) {
            scanner.reportStatus(3, "蓝牙未开启");
            return;
        }
        scanner.scanner = scanner.adapter.getBluetoothLeScanner();
        if (scanner.scanner == null) {
            scanner.reportStatus(2, "设备不支持蓝牙");
            return;
        }
        // Any earlier scan is stopped and its devices cleared before the new callback is
        // installed, so stale rows disappear on the next refresh.
        scanner.stopScan();
        scanner.devices.clear();
        scanner.scanCallback = new BleScanCallback(2, scanner);
        ScanSettings settings = GattUtils.withAllMatchesCallbackType(
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)).build();
        // Only devices advertising BleScanner.SERVICE_UUID are reported.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleScanner.SERVICE_UUID)).build();
        try {
            scanner.scanner.startScan(Collections.singletonList(filter), settings, scanner.scanCallback);
            // scanning is set only after startScan returns; a SecurityException leaves it
            // unchanged and reports the permission status instead.
            scanner.scanning = true;
            scanner.reportStatus(5, "扫描 GPS 设备…");
        } catch (SecurityException e) {
            scanner.reportStatus(4, "需要蓝牙权限");
        }
    }

    public void requestBluetoothEnable() {
        try {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1002);
        } catch (SecurityException e) {
            // If launching the enable request throws SecurityException, the permissions are
            // requested under 1001, whose result retries the scan.
            ActivityCompat.requestPermissions(this, BleScanner.requiredPermissions(), 1001);
        }
    }

    public void disconnectDevice() {
        BleScanner scanner = gpsScanner;
        scanner.stopScan();
        scanner.targetDevice = null;
        scanner.mainHandler.removeCallbacks(scanner.timeoutTask);
        scanner.closeGatt();
        // Cleared so that the next refresh returns to the connection page; status 1 then offers a
        // new scan.
        gpsConnected = false;
        scanner.reportStatus(1, "未连接");
    }

    /**
     * Keeps the latest fix. While lap timing runs, a valid fix is recorded and moves the lap: a
     * step that crosses the start line in the heading's direction ends the lap at the interpolated
     * crossing time and starts the next.
     */
    public void onGpsFix(GpsFix fix) {
        GpsFix previous = lastValidFix;
        lastFix = fix;
        // An invalid fix replaces lastFix but not lastValidFix, so the next step is measured from
        // the last good position.
        lastValidFix = fix.isValid() ? fix : previous;
        lastFixTime = SystemClock.elapsedRealtime();
        ConvexHullBuilder tracker = lapTracker;
        // Nothing is recorded until the start line is set, and invalid fixes are never recorded.
        if (!tracker.ready || !fix.isValid()) {
            return;
        }
        gpsFixes.add(fix);
        // Before timing starts, fixes are kept for the file, but no distance or lap point is
        // added.
        if (!tracker.started) {
            return;
        }
        // Without a valid previous fix, no step is measured, and the fix is appended below at the
        // current distance.
        if (previous != null && previous.isValid()) {
            // Metres east and north of the start line's origin.
            double metresPerLon = 111320.0 * Math.cos(Math.toRadians(tracker.originLat));
            double x0 = (previous.lon - tracker.originLon) * metresPerLon;
            double y0 = (previous.lat - tracker.originLat) * 110540.0;
            double x1 = (fix.lon - tracker.originLon) * metresPerLon;
            double y1 = (fix.lat - tracker.originLat) * 110540.0;
            double step = Math.hypot(x1 - x0, y1 - y0);
            // Projects each end of the step onto (tracker.minX, tracker.maxX). A crossing needs
            // the projection to go from negative to zero or positive, so travel the opposite way
            // never closes a lap.
            double along0 = x0 * tracker.minX + y0 * tracker.maxX;
            double along1 = x1 * tracker.minX + y1 * tracker.maxX;
            // Besides the sign change, both products must be at most zero. The first compares the
            // step's two ends using cross(...) against (minY, maxY) and (area, perimeter). The
            // second compares those two points against the step.
            boolean crossed = along0 < 0 && along1 >= 0
                    && ConvexHullBuilder.cross(tracker.minY, tracker.maxY, tracker.area, tracker.perimeter, x0, y0)
                    * ConvexHullBuilder.cross(tracker.minY, tracker.maxY, tracker.area, tracker.perimeter, x1, y1) <= 0
                    && ConvexHullBuilder.cross(x0, y0, x1, y1, tracker.minY, tracker.maxY)
                    * ConvexHullBuilder.cross(x0, y0, x1, y1, tracker.area, tracker.perimeter) <= 0;
            if (crossed) {
                // Lies in (0, 1] because along0 < 0 ≤ along1. For example, along0 = -2 and along1
                // = 3 give 0.4; with times 1000 and 1100 ms, the crossing is at 1040.
                double fraction = -along0 / (along1 - along0);
                long crossTime = (previous.timeMs + Math.round(fraction * sinceMillis(previous.timeMs, fix.timeMs)))
                        % WRAP_MILLIS;
                long lap = sinceMillis(tracker.startTime, crossTime);
                // The distance up to the crossing closes this lap, and its last point carries the
                // full lap time.
                tracker.lastDistance += step * fraction;
                tracker.hullValues.add(tracker.lastDistance);
                tracker.hullTimestamps.add(lap);
                lastLapTime = lap;
                // The first lap, or a strictly faster one, copies the current lap's distance and
                // time lists into arrays for bestLap; an equal time does not replace it.
                if (bestLap.child == null || lap < bestLap.bits) {
                    ValuePair trace = new ValuePair(0, false);
                    double[] distances = new double[tracker.hullValues.size()];
                    long[] times = new long[distances.length];
                    for (int i = 0; i < distances.length; i++) {
                        distances[i] = (Double) tracker.hullValues.get(i);
                        times[i] = (Long) tracker.hullTimestamps.get(i);
                    }
                    trace.first = distances;
                    trace.second = times;
                    bestLap.child = trace;
                    bestLap.bits = lap;
                }
                tracker.pointCount++;
                // The next lap starts at the crossing time, and the rest of the step, step × (1 −
                // fraction), becomes its opening distance.
                tracker.start(crossTime);
                tracker.lastDistance = step * (1.0 - fraction);
            } else {
                tracker.lastDistance += step;
            }
        }
        // Every recorded fix ends with a point. After a crossing, that point is timed from the new
        // start: a crossing at 1040 and a fix at 1100 give 60.
        tracker.hullValues.add(tracker.lastDistance);
        tracker.hullTimestamps.add(sinceMillis(tracker.startTime, fix.timeMs));
    }

    /** Milliseconds from one GPS time to a later one, across the packet time's wrap. */
    private static long sinceMillis(long from, long to) {
        // Corrects a single wrap only: from 4_194_000 to 200 gives -4_193_800, plus 4_194_304 is
        // 504.
        long millis = to - from;
        return millis < 0 ? millis + WRAP_MILLIS : millis;
    }

    private TextView label(String text, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        return view;
    }

    private void addRow(LinearLayout parent, View child) {
        // Full width, content height, 10 dp above each row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dpToPx(10);
        parent.addView(child, params);
    }
}
