/*
 * Handles taps on entries in the live dashboard's device list: kind 0 connects a scanned BLE
 * device through the GPS scanner, and any other kind connects a classic Bluetooth device through
 * the SPP client. Both record on the activity the chosen device's name and whether SPP is in use,
 * and stop the GPS scan before connecting.
 */
package cn.drasano.videooverlay;

import android.bluetooth.BluetoothDevice;

import app.overlay.BleScanner;
import app.overlay.ScanDevice;

public final class LiveDeviceClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final LiveDashboardActivity activity;
    /**
     * A ScanDevice for kind 0 and a BluetoothDevice for any other kind.
     */
    public final Object payload;

    public LiveDeviceClickListener(LiveDashboardActivity liveDashboardActivity, Object payload, int kind) {
        this.kind = kind;
        this.activity = liveDashboardActivity;
        this.payload = payload;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(android.view.View view) {
        switch (this.kind) {
            case 0: {
                ScanDevice scanDevice = (ScanDevice) this.payload;
                LiveDashboardActivity dashboard = this.activity;
                // usingSpp and deviceName are updated even when the entry has no device and no
                // connection follows.
                dashboard.usingSpp = false;
                dashboard.deviceName = scanDevice.displayName;
                BleScanner bleScanner = dashboard.gpsScanner;
                if (scanDevice.device != null) {
                    bleScanner.stopScan();
                    bleScanner.connect(scanDevice);
                    return;
                }
                return;
            }
            default: {
                BluetoothDevice bluetoothDevice = (BluetoothDevice) this.payload;
                LiveDashboardActivity dashboard = this.activity;
                // Nothing happens unless there is both a device and an SPP client.
                if (bluetoothDevice != null) {
                    if (dashboard.sppClient != null) {
                        dashboard.usingSpp = true;
                        try {
                            // getName can throw SecurityException without the connect permission;
                            // the address is used then, and also when the name comes back null or
                            // empty.
                            dashboard.deviceName = bluetoothDevice.getName();
                        } catch (SecurityException e2) {
                            dashboard.deviceName = bluetoothDevice.getAddress();
                        }
                        String name = dashboard.deviceName;
                        if (name == null || name.isEmpty()) {
                            dashboard.deviceName = bluetoothDevice.getAddress();
                        }
                        BleScanner bleScanner = dashboard.gpsScanner;
                        if (bleScanner != null) {
                            bleScanner.stopScan();
                        }
                        dashboard.sppClient.connect(bluetoothDevice);
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }
}
