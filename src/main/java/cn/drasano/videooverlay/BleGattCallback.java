/*
 * Receives every GATT event for three kinds of owner and forwards it by mode: 0 goes to
 * BleProbeActivity, 1 to DjiBleClient and any other value to BleScanner. Apart from a few direct
 * calls, each event becomes a task posted to the owner's handler or runOnMain, so the owner's
 * state is changed on that thread rather than on the Bluetooth callback thread. For the probe, a
 * connect leads to service discovery, discovery leads to ServiceDiscoveryTask building the notify
 * list, and each descriptor write triggers the next subscription.
 */
package cn.drasano.videooverlay;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.UUID;

import ble.CameraStepTask;
import ble.DjiBleClient;
import ble.FrameReceiveTask;
import ble.GattStateTask;
import ble.GattStepTask;
import dispatch.StatusTask;
import app.overlay.BleScanner;

public final class BleGattCallback extends BluetoothGattCallback {
    /**
     * Selects the owner type; owner must be the matching class, or the casts below throw
     * ClassCastException.
     */
    public final int mode;
    public final Object owner;

    public BleGattCallback(int mode, Object owner) {
        super();
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        switch (this.mode) {
            case 0:
                Handler handler = ((BleProbeActivity) this.owner).main;
                // Mode 0 ignores the connecting and disconnecting states.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The status update is queued first, then discoverServices is called directly
                    // from this callback thread.
                    handler.post(new UiTask(0, this));
                    try {
                        // A SecurityException, thrown when the connect permission is missing, is
                        // swallowed, which leaves the link connected but with no discovery.
                        gatt.discoverServices();
                    } catch (SecurityException securityException) {
                    }
                    return;
                }
                if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                    return;
                }
                // Only a full disconnect reaches this line; it passes the platform status code on
                // to StatusTask.
                handler.post(new StatusTask(status, 1, this));
                return;
            case 1:
                Log.d("DjiBleClient", "onConnectionStateChange status=" + status + " newState=" + newState);
                ((DjiBleClient) this.owner).handler.post(new GattStateTask(this, newState, gatt, status));
                return;
            default:
                ((BleScanner) this.owner).runOnMain(new BackgroundTask(this, newState, gatt, status));
                return;
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        switch (this.mode) {
            case 0:
                ((BleProbeActivity) this.owner).main.post(new ServiceDiscoveryTask(1, gatt, this));
                return;
            case 1:
                ((DjiBleClient) this.owner).handler.post(new GattStateTask(status, gatt, this));
                return;
            default:
                ((BleScanner) this.owner).runOnMain(new GattStepTask(this, 14, gatt));
                return;
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        switch (this.mode) {
            case 1:
                Log.d("DjiBleClient", "onMtuChanged mtu=" + mtu + " status=" + status + " → discoverServices");
                ((DjiBleClient) this.owner).handler.post(new GattStepTask(mtu, gatt, this));
                return;
            default:
                // The probe and BleScanner take no action when the MTU changes.
                super.onMtuChanged(gatt, mtu, status);
                return;
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        switch (this.mode) {
            case 0:
                ((BleProbeActivity) this.owner).main.post(new ServiceDiscoveryTask(0, gatt, this));
                return;
            case 1:
                Log.d("DjiBleClient", "onDescriptorWrite (notify enabled) status=" + status + " → send 0019");
                ((DjiBleClient) this.owner).handler.post(new CameraStepTask(11, this));
                return;
            default:
                ((BleScanner) this.owner).runOnMain(new StatusTask(status, 3, this));
                return;
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        switch (this.mode) {
            case 0:
                // Below API 33, this older overload is the one that delivers notifications. On
                // newer versions the value-carrying overload below handles them, so this check
                // keeps a packet from being processed twice.
                if (Build.VERSION.SDK_INT < 33) {
                    BleProbeActivity.logPacket((BleProbeActivity) this.owner, characteristic.getUuid(), characteristic.getValue());
                }
                return;
            case 1:
                if (Build.VERSION.SDK_INT < 33) {
                    ((DjiBleClient) this.owner).handler.post(new FrameReceiveTask(this, characteristic.getValue(), 1));
                }
                return;
            default:
                if (Build.VERSION.SDK_INT < 33) {
                    BleScanner client = (BleScanner) this.owner;
                    UUID uuid = characteristic.getUuid();
                    byte[] value = characteristic.getValue();
                    // Keeps only non-null notifications from BleScanner.NOTIFY_UUID. The value is
                    // cloned because the task runs later and must hold its own bytes.
                    if (value != null && BleScanner.NOTIFY_UUID.equals(uuid)) {
                        byte[] copy = value.clone();
                        client.runOnMain(new GattStepTask(client, 13, copy));
                    }
                }
                return;
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        switch (this.mode) {
            case 0:
                BleProbeActivity.logPacket((BleProbeActivity) this.owner, characteristic.getUuid(), value);
                return;
            case 1:
                ((DjiBleClient) this.owner).handler.post(new FrameReceiveTask(this, value, 0));
                return;
            default:
                BleScanner client = (BleScanner) this.owner;
                UUID uuid = characteristic.getUuid();
                if (value != null && BleScanner.NOTIFY_UUID.equals(uuid)) {
                    byte[] copy = value.clone();
                    client.runOnMain(new GattStepTask(client, 13, copy));
                }
                return;
        }
    }
}
