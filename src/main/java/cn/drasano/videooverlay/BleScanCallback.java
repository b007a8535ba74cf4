/*
 * Routes BLE scan callbacks by mode. Single results go to the probe for mode 0, to DjiBleClient
 * for mode 1 and to BleScanner for any other value. Batch results and scan failures are handled
 * only for modes 1 and 2; other modes fall back to the platform defaults. For the probe, the
 * result is acted on right here: the scan is stopped and a GATT connection is opened to that
 * device.
 */
package cn.drasano.videooverlay;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

import ble.CameraStepTask;
import ble.DjiBleClient;
import dispatch.StatusTask;
import app.overlay.BleScanner;
import app.overlay.GattUtils;

public final class BleScanCallback extends ScanCallback {
    public final int mode;
    public final Object target;

    public BleScanCallback(int mode, Object target) {
        super();
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        switch (this.mode) {
            case 0: {
                // Stop scanning and connect to the first device reported
                BluetoothDevice device = result.getDevice();
                BleProbeActivity activity = (BleProbeActivity) this.target;
                // A result queued before the stop took effect finds a connection already made.
                if (activity.gatt != null) return;
                BluetoothLeScanner scanner = activity.scanner;
                if (scanner != null) {
                    BleScanCallback callback = activity.scanCb;
                    if (callback != null) {
                        try {
                            scanner.stopScan(callback);
                        } catch (SecurityException e) {
                        }
                    }
                }
                // The status reads "连接 " plus the device name and an ellipsis; "?" is used when
                // the name is null or reading it throws SecurityException.
                StringBuilder builder = new StringBuilder("连接 ");
                String name = "?";
                try {
                    String deviceName = device.getName();
                    if (deviceName != null) {
                        name = deviceName;
                    }
                } catch (SecurityException e) {
                }
                activity.statusText = builder.append(name).append("…").toString();
                try {
                    // Storing the handle here is what the null check above reads. If connect
                    // throws, gatt stays null and the status reports a missing permission.
                    activity.gatt = GattUtils.connect(device, activity, activity.gattCallback);
                } catch (SecurityException e) {
                    activity.statusText = "连接权限不足";
                }
                return;
            }
            case 1:
                DjiBleClient.handleScanResult((DjiBleClient) this.target, result);
                return;
            default:
                BleScanner.handleScanResult((BleScanner) this.target, result);
                return;
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        switch (this.mode) {
            case 1:
                // Each batched result goes through the same handler as a single result, so both
                // delivery styles share one path.
                for (ScanResult it : results) {
                    DjiBleClient.handleScanResult((DjiBleClient) this.target, it);
                }
                return;
            case 2:
                for (ScanResult it : results) {
                    BleScanner.handleScanResult((BleScanner) this.target, it);
                }
                return;
            default:
                super.onBatchScanResults(results);
                return;
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        switch (this.mode) {
            case 1:
                ((DjiBleClient) this.target).handler.post(new CameraStepTask(this, errorCode));
                return;
            case 2:
                ((BleScanner) this.target).runOnMain(new StatusTask(errorCode, 2, this));
                return;
            default:
                // Mode 0, and any value other than 1 or 2, gets the platform default, which does
                // nothing.
                super.onScanFailed(errorCode);
                return;
        }
    }
}
