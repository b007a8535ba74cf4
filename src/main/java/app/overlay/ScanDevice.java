/*
 * Holds one scanned Bluetooth device. Its address is fixed at creation, while the display name and
 * signal strength can be updated afterwards.
 */
package app.overlay;

import android.bluetooth.BluetoothDevice;

public final class ScanDevice {
    public final String address;
    public final BluetoothDevice device;
    public String displayName;
    public int rssi;

    public ScanDevice(BluetoothDevice device, String address) {
        this.device = device;
        this.address = address;
    }
}
