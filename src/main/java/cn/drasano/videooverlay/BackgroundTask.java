package cn.drasano.videooverlay;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.overlay.BleScanner;
import cn.drasano.videooverlay.views.MapView;

import java.io.File;

/**
 * 轻量 Runnable trampoline，用于需要保存上下文的后台/主线程回调。
 *
 *   - kind=0: loads a map tile from disk or downloads it on a background thread,
 *     then posts the result back to the main handler.
 *   - kind=1: applies a loaded tile to MapView on the main thread.
 *   - kind=2: handles a BLE GATT connection state change on the main thread.
 *
 * Each kind stores the relevant context (tile coordinates, bitmap reference, etc.)
 * as fields, enabling posted runnables to carry per-call data.
 */
@SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
public final class BackgroundTask implements Runnable {

    /**
     * The fields are reused per kind. Their types depend on which constructor ran.
     */
    public final int kind;
    public final Object target;    // tile callback / BluetoothGatt
    public final Object owner;     // TileFetcher / Bitmap / BleGattCallback
    public final int code;         // tile tx / BLE new state
    public final int extra;        // tile ty / BLE gatt status

    /** TileFetcher 构造器. */
    public BackgroundTask(TileFetcher fetcher, int tx, int ty, CallbackTarget callback) {
        this.kind = 0;
        this.owner = fetcher;
        this.code = tx;
        this.extra = ty;
        this.target = callback;
    }

    /** Tile 结果构造器. */
    public BackgroundTask(CallbackTarget callback, int tx, int ty, Bitmap bmp) {
        this.kind = 1;
        this.target = callback;
        this.code = tx;
        this.extra = ty;
        this.owner = bmp;
    }

    /** BleGatt 构造器. */
    public BackgroundTask(BleGattCallback receiver, int newState,
                          BluetoothGatt gatt, int status) {
        this.kind = 2;
        this.owner = receiver;
        this.code = newState;
        this.target = gatt;
        this.extra = status;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                TileFetcher self = (TileFetcher) owner;
                int tx = code;
                int ty = extra;
                CallbackTarget cb = (CallbackTarget) target;
                Bitmap bmp = null;
                // The cache key, pendingUrls entry and file name all share this "17_tx_ty" form.
                String key = "17_" + tx + "_" + ty;
                try {
                    File tileFile = new File(self.tileDir, self.recordingId + "_" + key + ".png");
                    // A zero-length file counts as a miss and the tile is downloaded again.
                    if (tileFile.exists() && tileFile.length() > 0) {
                        bmp = BitmapFactory.decodeFile(tileFile.getAbsolutePath());
                        if (bmp != null) Log.d("TileFetcher", "disk hit " + key);
                    }
                    if (bmp == null) bmp = self.downloadTile(tx, ty, tileFile);
                    if (bmp != null) self.tileCache.put(key, bmp);
                } catch (Throwable t) {
                    Log.w("TileFetcher", "loadOne " + key + " failed: " + t.getMessage());
                } finally {
                    // Runs on success and failure alike, so the key never stays pending. The set
                    // is shared between threads, hence the lock.
                    synchronized (self.pendingUrls) { self.pendingUrls.remove(key); }
                }
                // Always posted, even with a null bitmap, so every request gets a reply on the
                // main handler.
                self.mainHandler.post(new BackgroundTask(cb, tx, ty, bmp));
                break;
            }
            case 1: {
                CallbackTarget receiver = (CallbackTarget) target;
                int tx = code;
                int ty = extra;
                Bitmap data = (Bitmap) owner;
                MapView.onTileLoaded((MapView) receiver.target, tx, ty, data);
                break;
            }
            case 2: {
                BleGattCallback gattCallback = (BleGattCallback) owner;
                int newState = code;
                BluetoothGatt gatt = (BluetoothGatt) target;
                int status = extra;
                BleScanner host = (BleScanner) gattCallback.owner;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    host.reportStatus(7, "已连接, 发现服务…");
                    try { gatt.discoverServices(); }
                    catch (SecurityException se) {
                        host.reportStatus(4, "发现服务权限不足");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A disconnect after discovery is final. A disconnect before it closes the
                    // GATT and schedules timeoutTask 1.5 s later.
                    if (host.servicesDiscovered) {
                        host.reportStatus(11, "已断开");
                    } else {
                        host.reportStatus(10,
                                "连接断开 (status=" + status + "), 重连中…");
                        host.closeGatt();
                        host.mainHandler.postDelayed(host.timeoutTask, 1500L);
                    }
                }
                break;
            }
        }
    }
}
