/*
 * Runnable that handles one GATT callback. The four-argument constructor makes mode 0, a
 * connection-state change, and the three-argument one makes mode 1, services discovered. On
 * connect it sets state 6 and asks for a larger MTU. Service discovery resolves fff4 and fff5 and
 * then enables notifications through the CCCD.
 */
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import cn.drasano.videooverlay.BleGattCallback;

public final class GattStateTask implements Runnable {
    public final BleGattCallback owner;
    public final BluetoothGatt gatt;
    public final int status;
    public final int mode;

    public GattStateTask(BleGattCallback owner, int status, BluetoothGatt gatt, int modeDummy) {
        this.mode = 0;
        this.owner = owner;
        this.status = status;
        this.gatt = gatt;
    }

    public GattStateTask(int status, BluetoothGatt gatt, BleGattCallback owner) {
        this.mode = 1;
        this.owner = owner;
        this.gatt = gatt;
        this.status = status;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                onConnectionStateChange(gatt, status);
                break;
            default:
                onServicesDiscovered(gatt, status);
                break;
        }
    }

    private void onConnectionStateChange(BluetoothGatt gatt, int state) {
        DjiBleClient owner = (DjiBleClient) this.owner.owner;
        // The value stored as status is compared with BluetoothProfile connection states.
        if (state == BluetoothProfile.STATE_CONNECTED) {
            owner.setState(6);
            boolean mtuOk = false;
            try {
                mtuOk = gatt.requestMtu(500);
            } catch (SecurityException ignored) {
            }
            // requestMtu returns false when the request cannot be queued, so discovery is started
            // directly rather than waiting for an MTU result.
            if (!mtuOk) {
                try {
                    gatt.discoverServices();
                } catch (SecurityException ignored) {
                }
            }
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            owner.setState(10);
            // Clears the link flag directly, without setLinked, so no extra state change follows
            // state 10.
            owner.notifying = false;
        }
    }

    private void onServicesDiscovered(BluetoothGatt gatt, int status) {
        DjiBleClient owner = (DjiBleClient) this.owner.owner;
        BluetoothGattService svc = gatt.getService(DjiBleClient.serviceUuid);
        BluetoothGattCharacteristic fff4 = svc != null ? svc.getCharacteristic(DjiBleClient.notifyCharUuid) : null;
        // writeChar is set here, and that is what allows writeFrame to send. A missing service,
        // fff4 or fff5 ends in state 11.
        owner.writeChar = svc != null ? svc.getCharacteristic(DjiBleClient.writeCharUuid) : null;
        Log.d("DjiBleClient", "onServicesDiscovered status=" + status + " svc=" + (svc != null) + " fff4=" + (fff4 != null) + " fff5=" + (owner.writeChar != null));
        if (fff4 == null || owner.writeChar == null) {
            owner.setState(11);
            return;
        }
        try {
            // setCharacteristicNotification only enables local delivery. The peripheral starts
            // sending only after the CCCD write below. If the descriptor is missing, the state
            // becomes 11.
            gatt.setCharacteristicNotification(fff4, true);
            BluetoothGattDescriptor cccd = fff4.getDescriptor(DjiBleClient.descriptorUuid);
            if (cccd == null) {
                owner.setState(11);
                return;
            }
            if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(cccd);
            }
        } catch (SecurityException ignored) {
            owner.setState(4);
        }
    }
}
