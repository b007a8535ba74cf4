/*
 * Holds a LiveDashboardActivity and an action code so that one Bluetooth step can run later.
 * Action 0 asks the user to enable Bluetooth, 1 requests the permissions BleScanner lists, 2
 * starts a scan, and any other value disconnects the device.
 */
package cn.drasano.videooverlay;

import androidx.core.app.ActivityCompat;
import app.overlay.BleScanner;

public final class LiveDashboardTask implements Runnable {
    public final int action;
    public final LiveDashboardActivity activity;

    public LiveDashboardTask(LiveDashboardActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                activity.requestBluetoothEnable();
                return;
            case 1:
                // Request code 1001 identifies this request when the permission result comes back
                // to the activity.
                ActivityCompat.requestPermissions(activity, BleScanner.requiredPermissions(), 1001);
                return;
            case 2:
                activity.startBleScan();
                return;
            default:
                activity.disconnectDevice();
                return;
        }
    }
}
