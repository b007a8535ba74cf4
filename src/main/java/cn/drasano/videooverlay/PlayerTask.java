/*
 * Re-renders the review overlay of the activity held by a VideoReviewPlayerListener. The listener
 * posts this task with action 1 when playback stops and with action 0 after a position jump.
 */
package cn.drasano.videooverlay;

public final class PlayerTask implements Runnable {
    public final int action;
    public final VideoReviewPlayerListener listener;

    public PlayerTask(VideoReviewPlayerListener listener, int action) {
        this.action = action;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Both action values lead to the same render call.
        switch (action) {
            case 0: {
                VideoReviewActivity.renderOverlayOf(listener.activity);
                return;
            }
            default: {
                VideoReviewActivity.renderOverlayOf(listener.activity);
                return;
            }
        }
    }
}
