/*
 * Pairs an int code with any payload object; connectFirstDevice reads the payload as a
 * BluetoothDevice.
 */
package ble;

public final class TaggedPayload {
    public final Object payload;
    public final int code;

    public TaggedPayload(String label, int code, Object payload) {
        this.code = code;
        this.payload = payload;
    }
}
