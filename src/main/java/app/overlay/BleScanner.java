/*
 * Manages one Bluetooth LE link for the live dashboard. handleScanResult picks a display name for
 * each scan result and passes a ScanHitTask to runOnMain, which runs code inline on the main
 * thread or posts it there from any other thread. connect closes any previous GATT client and
 * opens a new one with the shared gattCallback. Progress and failures go through reportStatus as a
 * numbered state plus message, and the last state is kept in the state field.
 */
package app.overlay;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import ble.ScanHitTask;

import cn.drasano.videooverlay.BleGattCallback;
import cn.drasano.videooverlay.LiveDashboardActivity;
import cn.drasano.videooverlay.MainThreadTask;
import cn.drasano.videooverlay.BleScanCallback;

import java.util.LinkedHashMap;
import java.util.UUID;

public final class BleScanner {
    public static final UUID SERVICE_UUID = UUID.fromString("00001ff8-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final Context context;
    public final LiveDashboardActivity dashboard;
    public final BluetoothAdapter adapter;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public int state = 1;
    public boolean scanning;
    public BleScanCallback scanCallback;
    public BluetoothLeScanner scanner;
    public BluetoothGatt gatt;
    /**
     * Insertion-ordered map, so iteration follows the order in which entries were added.
     */
    public final LinkedHashMap devices = new LinkedHashMap();
    public final MainThreadTask timeoutTask = new MainThreadTask(10, this);
    public long timestamp;

    public boolean servicesDiscovered;
    public ScanDevice targetDevice;

    public final BleGattCallback gattCallback = new BleGattCallback(2, this);

    /**
     * Only the application context is kept from the first activity. adapter is null when the
     * system returns no Bluetooth manager.
     */
    public BleScanner(LiveDashboardActivity activity, LiveDashboardActivity dashboard) {
        this.context = activity.getApplicationContext();
        this.dashboard = dashboard;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager != null ? manager.getAdapter() : null;
    }

    public static void handleScanResult(BleScanner bleScanner, ScanResult scanResult) {
        // getClass() throws a NullPointerException straight away if the scanner is null.
        bleScanner.getClass();
        if (scanResult == null || scanResult.getDevice() == null) {
            return;
        }
        BluetoothDevice device = scanResult.getDevice();
        String address = device.getAddress();
        if (address == null) {
            return;
        }
        int rssi = scanResult.getRssi();
        ScanRecord record = scanResult.getScanRecord();
        String scanRecordName = null;
        // A non-empty name from the scan record wins. Otherwise the device's own name is used, and
        // it stays null if reading it throws SecurityException.
        if (record != null) {
            String name = record.getDeviceName();
            scanRecordName = name;
        }
        String deviceName = null;
        try {
            String name = device.getName();
            deviceName = name;
        } catch (SecurityException e) {
        }
        String displayName = scanRecordName != null && !scanRecordName.isEmpty() ? scanRecordName : deviceName;
        // The hit is passed through runOnMain so it runs on the main thread, whatever thread
        // delivered the result.
        bleScanner.runOnMain(new ScanHitTask(bleScanner, address, device, displayName, rssi));
    }

    public static String[] requiredPermissions() {
        // From Build.VERSION_CODES.S on, scanning and connecting use the dedicated Bluetooth
        // runtime permissions; earlier levels need fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[] {
                    "android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_CONNECT"
            };
        }
        return new String[] {
                "android.permission.ACCESS_FINE_LOCATION"
        };
    }

    public final void reportStatus(int state, String message) {
        // The state is stored before the dashboard is told, so later reads of state match the
        // latest report.
        this.state = state;
        this.dashboard.setState(state, message);
    }

    public final void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            this.mainHandler.post(runnable);
        }
    }

    public final void closeGatt() {
        if (this.gatt == null) {
            return;
        }
        // Disconnect and close are guarded separately, so a failure in one still lets the other
        // run, and gatt is cleared either way.
        try {
            this.gatt.disconnect();
        } catch (Throwable e) {
        }
        try {
            this.gatt.close();
        } catch (Throwable e) {
        }

        this.gatt = null;
    }

    public final void connect(ScanDevice dev) {
        this.targetDevice = dev;
        this.servicesDiscovered = false;
        // Any previous client is closed first so only one GATT connection is held; the title falls
        // back to the address when no name is set.
        this.closeGatt();
        String title = (dev.displayName == null || dev.displayName.isEmpty()) ? dev.address : dev.displayName;
        this.reportStatus(6, "连接 " + title + " …");

        try {
            this.gatt = GattUtils.connect(dev.device, this.context, gattCallback);
        } catch (SecurityException e) {
            // Failures become status reports instead of exceptions, and gatt keeps the null left
            // by closeGatt.
            this.reportStatus(4, "连接权限不足: " + e.getMessage());
        } catch (Throwable t) {
            this.reportStatus(12, "连接异常: " + t.getClass().getSimpleName());
        }
    }

    public final void stopScan() {
        // The platform stop call is made only with a known scanner and callback and a running
        // scan; scanning is cleared in every case, even after a SecurityException.
        if (this.scanner != null && this.scanCallback != null && this.scanning) {
            try {
                this.scanner.stopScan(this.scanCallback);
            } catch (SecurityException e) {
            }
        }
        this.scanning = false;
    }
}
