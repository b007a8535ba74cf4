/*
 * A Runnable that calls VideoReviewActivity's showControls, hideControls or resetControls, chosen
 * by mode, on the same three views.
 */
package cn.drasano.videooverlay;

import android.view.View;

// 单一类承载 3 个 Runnable（按 mode 区分）
public final class ReviewActionRunnable implements Runnable {

    public final View first;
    public final View second;
    public final View third;
    public final int mode;

    public ReviewActionRunnable(View first, View second, View third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        // Any mode other than 0 or 1 falls through to resetControls.
        switch (mode) {
        case 0:
            VideoReviewActivity.showControls(first, second, third);
            return;
        case 1:
            VideoReviewActivity.hideControls(first, second, third);
            return;
        default:
            VideoReviewActivity.resetControls(first, second, third);
            return;
        }
    }
}
