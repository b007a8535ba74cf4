package cn.drasano.videooverlay;

import android.view.View;

/**
 * Click listener that forwards the clicked view together with its anchor view
 * to VideoReviewActivity.
 */
public final class PopupAnchorClickListener implements View.OnClickListener {

    public final int kind;
    public final VideoReviewActivity activity;
    public final View anchor;

    public PopupAnchorClickListener(int kind, View anchor, VideoReviewActivity activity) {
        this.kind = kind;
        this.activity = activity;
        this.anchor = anchor;
    }

    @Override
    public void onClick(View source) {
        // Kind 0 calls onLapChipClick. Any other kind calls onThemeSelectorClick. Both receive
        // the anchor first and then the clicked view.
        switch (this.kind) {
            case 0:
                VideoReviewActivity.onLapChipClick(activity, anchor, source);
                break;
            default:
                VideoReviewActivity.onThemeSelectorClick(activity, anchor, source);
                break;
        }
    }
}
