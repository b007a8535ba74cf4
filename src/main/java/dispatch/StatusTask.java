package dispatch;

import app.overlay.BleScanner;
import cn.drasano.videooverlay.BleGattCallback;
import cn.drasano.videooverlay.BleProbeActivity;
import cn.drasano.videooverlay.BleScanCallback;

/**
 * Reports a Bluetooth status code on the main thread. kind 1: the probe's GATT connection closed
 * (owner is the probe's BleGattCallback); kind 2: the GPS scan failed (owner is the scanner's
 * BleScanCallback); kind 3: the GPS notification descriptor was written (owner is the scanner's
 * BleGattCallback).
 */
public final class StatusTask implements Runnable {
    public final int code;
    public final int kind;
    public final Object owner;

    public StatusTask(int code, int kind, Object owner) {
        this.code = code;
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                BleProbeActivity probe = (BleProbeActivity) ((BleGattCallback) owner).owner;
                probe.statusText = "已断开 (status=" + code + ")";
                return;
            }
            case 2: {
                BleScanner scanner = (BleScanner) ((BleScanCallback) owner).target;
                scanner.scanning = false;
                scanner.reportStatus(12, "扫描失败: " + code);
                return;
            }
            case 3: {
                BleScanner scanner = (BleScanner) ((BleGattCallback) owner).owner;
                if (code == 0) {
                    scanner.reportStatus(8, "已订阅, 等待 GPS 数据…");
                } else {
                    scanner.reportStatus(12, "订阅失败 status=" + code);
                }
                return;
            }
        }
    }
}
