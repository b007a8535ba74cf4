/*
 * Forwards each click on the video review screen to one static handler on VideoReviewActivity,
 * chosen by the integer kind fixed at construction, passing the clicked view along. Ten handlers
 * are reachable: kinds 0 to 8 each have their own, and any other value reaches onShareClick.
 */
package cn.drasano.videooverlay;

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
        // Every case returns right after its handler, so one click runs exactly one handler.
        switch (kind) {
            case 0:
                VideoReviewActivity.onBackClick(videoReviewActivity, view);
                return;
            case 1:
                VideoReviewActivity.onPickVideoClick(videoReviewActivity, view);
                return;
            case 2:
                VideoReviewActivity.onEmptyPickVideoClick(videoReviewActivity, view);
                return;
            case 3:
                VideoReviewActivity.onChangeVideoClick(videoReviewActivity, view);
                return;
            case 4:
                VideoReviewActivity.onSelectAllSegsClick(videoReviewActivity, view);
                return;
            case 5:
                VideoReviewActivity.onOpenExportClick(videoReviewActivity, view);
                return;
            case 6:
                VideoReviewActivity.onRetrySaveClick(videoReviewActivity, view);
                return;
            case 7:
                VideoReviewActivity.onStartExportClick(videoReviewActivity, view);
                return;
            case 8:
                VideoReviewActivity.onExportClick(videoReviewActivity, view);
                return;
            // Kind 9 and any other value outside 0 to 8, including negatives, run onShareClick.
            default:
                VideoReviewActivity.onShareClick(videoReviewActivity, view);
                return;
        }
    }
}
