/*
 * Runnable that hands one received frame to DjiBleClient.onFrameReceived for the client held in
 * owner.owner. run does the same for any mode value.
 */
package ble;

import cn.drasano.videooverlay.BleGattCallback;

public final class FrameReceiveTask implements Runnable {
    public final int mode;
    public final BleGattCallback owner;
    public final byte[] frame;

    public FrameReceiveTask(BleGattCallback owner, byte[] frame, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.frame = frame;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                DjiBleClient.onFrameReceived((DjiBleClient) owner.owner, frame);
                break;
            default:
                DjiBleClient.onFrameReceived((DjiBleClient) owner.owner, frame);
                break;
        }
    }
}
