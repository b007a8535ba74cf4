package ble;

import android.bluetooth.BluetoothDevice;

import app.overlay.BleScanner;
import app.overlay.ScanDevice;

/**
 * Records one scan hit on the main thread. For the camera client the hit is kept and the strongest
 * camera seen so far is connected; for the GPS scanner the device row is added or refreshed.
 */
public final class ScanHitTask implements Runnable {
    public final Object owner;
    public final String name;
    public final String address;
    public final int rssi;
    public final BluetoothDevice device;

    public ScanHitTask(DjiBleClient client, String name, String address, int rssi, BluetoothDevice device) {
        this.owner = client;
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.device = device;
    }

    public ScanHitTask(BleScanner scanner, String address, BluetoothDevice device, String name, int rssi) {
        this.owner = scanner;
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.device = device;
    }

    @Override
    public void run() {
        if (owner instanceof DjiBleClient) {
            DjiBleClient client = (DjiBleClient) owner;
            client.devicesByAddress.put(address, new TaggedPayload(name, rssi, device));
            client.lastSeen = System.currentTimeMillis();
            client.connectFirstDevice();
            return;
        }
        BleScanner scanner = (BleScanner) owner;
        ScanDevice row = (ScanDevice) scanner.devices.get(address);
        if (row == null) {
            row = new ScanDevice(device, address);
            scanner.devices.put(address, row);
        }
        if (name != null) {
            row.displayName = name;
        }
        row.rssi = rssi;
        scanner.timestamp = System.currentTimeMillis();
        scanner.dashboard.refreshUi();
    }
}
