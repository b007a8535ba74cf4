/*
 * Holds one parsed notification frame: flags byte, command set and id, payload, and whether both
 * CRC checks matched.
 */
package ble;

public final class Frame {
    public final int flags;
    public final int cmdSet;
    public final int cmdId;
    public final byte[] payload;
    public final boolean crcValid;

    public Frame(byte[] payload, int flags, int cmdSet, int cmdId, boolean crcValid) {
        this.flags = flags;
        this.cmdSet = cmdSet;
        this.cmdId = cmdId;
        this.payload = payload;
        this.crcValid = crcValid;
    }
}
