package ble;

import cn.drasano.videooverlay.BleGattCallback;
import cn.drasano.videooverlay.BleScanCallback;

/**
 * Camera steps run on the main thread. kind 11: notifications are on, so the connection request
 * 0x0019 is sent. The (callback, code) form reports that the camera scan failed.
 */
public final class CameraStepTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int code;

    public CameraStepTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.code = 0;
    }

    public CameraStepTask(Object target, int code) {
        this.kind = 0;
        this.target = target;
        this.code = code;
    }

    @Override
    public void run() {
        switch (kind) {
            case 11: {
                DjiBleClient client = (DjiBleClient) ((BleGattCallback) target).owner;
                client.step = 1;
                client.setState(7);
                // Command 0x0019: own id, a 16-byte address field holding the 6-byte key, firmware
                // version, connection index, verify mode 0 (the camera decides), verify data,
                // reserved.
                byte[] request = new byte[35];
                request[1] = 0x19;
                request[2] = (byte) client.clientId;
                request[3] = (byte) (client.clientId >> 8);
                request[4] = (byte) (client.clientId >> 16);
                request[5] = (byte) (client.clientId >> 24);
                request[6] = (byte) DjiBleClient.keyBytes.length;
                System.arraycopy(DjiBleClient.keyBytes, 0, request, 7, DjiBleClient.keyBytes.length);
                client.writeFrame(CameraCommand.buildFrame(request, client.nextSequence(), 2));
                return;
            }
            default: {
                DjiBleClient client = (DjiBleClient) ((BleScanCallback) target).target;
                client.scanning = false;
                client.setState(11);
                return;
            }
        }
    }
}
