/*
 * Runs on BleProbeActivity's handler to drive notification setup after the GATT events that
 * BleGattCallback mode 0 posts. Mode 0 follows a descriptor write and moves on to the next
 * characteristic. Any other mode follows service discovery, rebuilds the list of characteristics
 * to subscribe and starts at its first entry. Both paths end in subscribeNext, so subscriptions
 * advance by one each time a write completes.
 */
package cn.drasano.videooverlay;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Iterator;
import java.util.UUID;

public final class ServiceDiscoveryTask implements Runnable {
    public final int mode;
    public final BleGattCallback owner;
    public final BluetoothGatt gatt;

    public ServiceDiscoveryTask(int mode, BluetoothGatt gatt, BleGattCallback owner) {
        this.mode = mode;
        this.owner = owner;
        this.gatt = gatt;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                BleProbeActivity bleProbeActivity = (BleProbeActivity) this.owner.owner;
                // Incremented before subscribeNext so that the call targets the entry after the
                // one just written.
                bleProbeActivity.descriptorCursor++;
                bleProbeActivity.subscribeNext(this.gatt);
                return;
            default:
                BluetoothGatt gatt = this.gatt;
                BleProbeActivity activity = (BleProbeActivity) this.owner.owner;
                // Clearing the list and the cursor keeps a repeated discovery from reusing stale
                // entries or resuming partway through the list.
                activity.ffChars.clear();
                activity.descriptorCursor = 0;
                Iterator it = gatt.getServices().iterator();
                while (it.hasNext()) {
                    Iterable characteristics = ((BluetoothGattService) it.next()).getCharacteristics();
                    for (Object obj : characteristics) {
                        BluetoothGattCharacteristic btChar = (BluetoothGattCharacteristic) obj;
                        int p = btChar.getProperties();
                        // notify or indicate supported
                        if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 || (p & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            activity.ffChars.add(btChar);
                        }
                        UUID uuid = btChar.getUuid();
                        // If several characteristics match, the last one wins; if none does,
                        // charFF02 keeps whatever it held before.
                        if ("0xFF02".equals(BleProbeActivity.shortUuid(uuid))) {
                            activity.charFF02 = btChar;
                        }
                    }
                }
                // For example, three notify characteristics give "订阅 3 个 notify…".
                activity.statusText = "订阅 " + activity.ffChars.size() + " 个 notify…";
                activity.subscribeNext(this.gatt);
                return;
        }
    }
}
