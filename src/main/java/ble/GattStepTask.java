/*
 * Runs one GATT follow-up step chosen by kind. Kind 13 parses a GPS packet and passes the fix to
 * the scanner's dashboard. Kind 14 turns on notifications of the GPS characteristic. Kind 0, set
 * by the MTU constructor, starts service discovery on the camera's connection. run casts owner and
 * arg according to kind, so each constructor call must pair the kind with matching objects.
 */
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import app.overlay.BleScanner;
import app.overlay.GpsFix;
import app.overlay.TrackUtils;
import cn.drasano.videooverlay.BleGattCallback;

/**
 * GATT steps run on the main thread. kind 14: the GPS services were found, so notifications of the
 * GPS characteristic are switched on. kind 13: one GPS packet arrived for the scanner. The (mtu,
 * gatt, callback) form: the camera's MTU is set, so its services are discovered.
 */
public final class GattStepTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object arg;

    public GattStepTask(Object owner, int kind, Object arg) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    /**
     * This constructor sets kind 0, so run takes the default branch, and the callback's owner must
     * be a DjiBleClient.
     */
    public GattStepTask(int mtu, BluetoothGatt gatt, BleGattCallback callback) {
        this.kind = 0;
        this.owner = callback;
        this.arg = gatt;
    }

    @Override
    public void run() {
        switch (kind) {
            case 13: {
                BleScanner scanner = (BleScanner) owner;
                GpsFix fix;
                // A packet that parseGpsFix rejects with IllegalArgumentException is dropped,
                // leaving the scanner state and the dashboard unchanged.
                try {
                    fix = TrackUtils.parseGpsFix((byte[]) arg);
                } catch (IllegalArgumentException e) {
                    return;
                }
                // State 9 is reported only on the first good packet after another state, so later
                // packets do not repeat the status.
                if (scanner.state != 9) {
                    scanner.reportStatus(9, "GPS 数据接收中");
                }
                scanner.dashboard.onGpsFix(fix);
                return;
            }
            case 14: {
                BleScanner scanner = (BleScanner) ((BleGattCallback) owner).owner;
                BluetoothGatt gatt = (BluetoothGatt) arg;
                BluetoothGattService service = gatt.getService(BleScanner.SERVICE_UUID);
                BluetoothGattCharacteristic characteristic =
                        service != null ? service.getCharacteristic(BleScanner.NOTIFY_UUID) : null;
                BluetoothGattDescriptor descriptor =
                        characteristic != null ? characteristic.getDescriptor(BleScanner.CLIENT_CONFIG_UUID) : null;
                // A missing service, characteristic or config descriptor all end here with status
                // 12, and servicesDiscovered stays false.
                if (descriptor == null) {
                    scanner.reportStatus(12, "未找到 GPS 服务");
                    return;
                }
                scanner.servicesDiscovered = true;
                try {
                    // setCharacteristicNotification only enables local delivery. The descriptor
                    // write below tells the device to start sending.
                    gatt.setCharacteristicNotification(characteristic, true);
                    // From API 33 the value is passed in the writeDescriptor call. Older levels
                    // set it on the descriptor first.
                    if (Build.VERSION.SDK_INT >= 33) {
                        gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                } catch (SecurityException e) {
                    // A missing Bluetooth permission is reported as status 4, and
                    // servicesDiscovered is already true by this point.
                    scanner.reportStatus(4, "订阅权限不足");
                }
                return;
            }
            default: {
                DjiBleClient client = (DjiBleClient) ((BleGattCallback) owner).owner;
                try {
                    ((BluetoothGatt) arg).discoverServices();
                } catch (SecurityException e) {
                    // Without permission, discovery never starts and the client moves to state 4
                    // instead.
                    client.setState(4);
                }
                return;
            }
        }
    }
}
