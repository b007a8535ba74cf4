package cn.drasano.videooverlay;

import android.view.View;
import android.widget.Button;

/**
 * Routes clicks to VideoReviewActivity statics. Mode 0 plays the coach sample, and any other
 * value the girl sample. Both get the bound button and the clicked view.
 */
public final class ReviewClickListener implements View.OnClickListener {
    public final int mode;
    public final VideoReviewActivity activity;
    public final Button button;

    public ReviewClickListener(VideoReviewActivity activity, Button button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View it) {
        switch (this.mode) {
            case 0:
                VideoReviewActivity.onSampleCoachClick(this.activity, this.button, it);
                return;
            default:
                VideoReviewActivity.onSampleGirlClick(this.activity, this.button, it);
                return;
        }
    }
}
