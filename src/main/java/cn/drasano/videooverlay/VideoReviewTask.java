/*
 * Holds a VideoReviewActivity and an action code, and runs one static step of that activity when
 * executed, so callers can queue UI work, for example through runOnUiThread. Codes 0 to 10 each
 * map to one refresh or state step. VideoReviewPlayerListener uses 10 to hide the caption and 11
 * to set up the trim slider.
 */
package cn.drasano.videooverlay;

public final class VideoReviewTask implements Runnable {
    public final int action;
    public final VideoReviewActivity activity;

    public VideoReviewTask(VideoReviewActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                VideoReviewActivity.applyPendingState(activity);
                return;
            case 1:
                VideoReviewActivity.refreshControls(activity);
                return;
            case 2:
                VideoReviewActivity.refreshTimeline(activity);
                return;
            case 3:
                VideoReviewActivity.refreshOverlayPreview(activity);
                return;
            case 4:
                VideoReviewActivity.refreshTrackInfo(activity);
                return;
            case 5:
                VideoReviewActivity.refreshLapInfo(activity);
                return;
            case 6:
                VideoReviewActivity.refreshNarration(activity);
                return;
            case 7:
                VideoReviewActivity.refreshExportState(activity);
                return;
            case 8:
                VideoReviewActivity.refreshStatus(activity);
                return;
            case 9:
                VideoReviewActivity.refreshLayout(activity);
                return;
            case 10:
                VideoReviewActivity.hideCaptionOf(activity);
                return;
            // Any code not matched above, including the 11 sent once the video duration becomes
            // known, sets up the trim slider.
            default:
                VideoReviewActivity.setupTrimSliderOf(activity);
                return;
        }
    }
}
