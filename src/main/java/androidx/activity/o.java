package androidx.activity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The API 33 forms of the GATT writes. Characteristic writes go without response, as the older
 * branch of the callers sets.
 */
public final class o {
    public static void j(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    public static void l(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value) {
        gatt.writeDescriptor(descriptor, value);
    }
}
