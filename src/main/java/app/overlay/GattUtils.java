/*
 * Thin wrappers over platform Bluetooth calls: a direct, LE-only GATT connection and a scan
 * setting that reports every matching advertisement.
 */
package app.overlay;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import cn.drasano.videooverlay.BleGattCallback;

public abstract class GattUtils {
    public static BluetoothGatt connect(BluetoothDevice device, Context context, BleGattCallback callback) {
        // autoConnect false requests a direct connection attempt, and TRANSPORT_LE forces LE on
        // dual-mode devices.
        return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
    }

    public static ScanSettings.Builder withAllMatchesCallbackType(ScanSettings.Builder builder) {
        return builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
    }
}
