/*
 * Groups what a review progress display needs: the owning VideoReviewActivity, a progress bar, a
 * label and a duration in milliseconds, all fixed at construction.
 */
package cn.drasano.videooverlay;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ReviewProgress {

    public final VideoReviewActivity activity;
    public final ProgressBar bar;
    public final long durationMs;
    public final TextView label;

    public ReviewProgress(VideoReviewActivity activity, ProgressBar bar, long durationMs, TextView label) {
        this.activity = activity;
        this.bar = bar;
        this.durationMs = durationMs;
        this.label = label;
    }
}
