package cn.drasano.videooverlay;

/**
 * One listener class for all review-page buttons. kind is fixed at construction and picks the
 * handler, and the clicked view is passed through. Kinds 0–8 are mapped explicitly. Any other
 * value, including a new kind added without a case, falls through to the share handler.
 */
public final class VideoReviewClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final VideoReviewActivity activity;

    public VideoReviewClickListener(VideoReviewActivity videoReviewActivity, int kind) {
        this.kind = kind;
        this.activity = videoReviewActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(android.view.View view) {
        VideoReviewActivity videoReviewActivity = this.activity;
        switch (kind) {
            case 0:
                VideoReviewActivity.onBackClick(videoReviewActivity, view);
                return;
            case 1:
                VideoReviewActivity.onPlayPauseClick(videoReviewActivity, view);
                return;
            case 2:
                VideoReviewActivity.onSlowClick(videoReviewActivity, view);
                return;
            case 3:
                VideoReviewActivity.onFramePrevClick(videoReviewActivity, view);
                return;
            case 4:
                VideoReviewActivity.onFrameNextClick(videoReviewActivity, view);
                return;
            case 5:
                VideoReviewActivity.onLapPrevClick(videoReviewActivity, view);
                return;
            case 6:
                VideoReviewActivity.onLapNextClick(videoReviewActivity, view);
                return;
            case 7:
                VideoReviewActivity.onOverlayToggleClick(videoReviewActivity, view);
                return;
            case 8:
                VideoReviewActivity.onExportClick(videoReviewActivity, view);
                return;
            default:
                VideoReviewActivity.onShareClick(videoReviewActivity, view);
                return;
        }
    }
}
