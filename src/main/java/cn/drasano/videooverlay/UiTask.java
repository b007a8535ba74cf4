/*
 * A Runnable for small posted UI updates. Mode 0 takes a BleGattCallback whose owner is a
 * BleProbeActivity and sets the connected, discovering-services status text; any other mode treats
 * the payload as a View and passes it to hideView.
 */
package cn.drasano.videooverlay;

import android.view.View;

public final class UiTask implements Runnable {
    public final int mode;
    public final Object payload;

    public UiTask(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                BleProbeActivity bleProbeActivity = (BleProbeActivity) ((BleGattCallback) this.payload).owner;
                bleProbeActivity.statusText = "已连, 发现服务…";
                return;
            default:
                View view = (View) this.payload;
                VideoReviewActivity.hideView(view);
                return;
        }
    }
}
