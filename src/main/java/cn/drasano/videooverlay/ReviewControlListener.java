/*
 * A click listener for review-screen controls that forwards to VideoReviewActivity statics by
 * mode: 0 calls onGenCoachClick, 1 calls onGenGirlClick and any other value calls onRadioClick.
 */
package cn.drasano.videooverlay;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

public final class ReviewControlListener implements View.OnClickListener {
    public final int mode;
    public final VideoReviewActivity activity;
    public final Button button;
    public final TextView label;
    public final RadioButton radio;

    public ReviewControlListener(VideoReviewActivity activity, Button button, TextView label, RadioButton radio, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.button = button;
        this.label = label;
        this.radio = radio;
    }

    @Override
    public final void onClick(View it) {
        switch (this.mode) {
            case 0:
                VideoReviewActivity.onGenCoachClick(this.activity, this.button, this.label, this.radio, it);
                return;
            case 1:
                VideoReviewActivity.onGenGirlClick(this.activity, this.button, this.label, this.radio, it);
                return;
            default:
                // Radio mode casts button and label to RadioButton, so it needs the four-argument
                // constructor below, or RadioButtons passed to the other constructor. The radio
                // field is passed first.
                VideoReviewActivity.onRadioClick(this.activity, this.radio, (RadioButton) this.button, (RadioButton) this.label, it);
                return;
        }
    }

    /**
     * Fixes mode at 2 and stores the three RadioButtons, passed in the order radio, button, label,
     * in the fields of the same names.
     */
    public ReviewControlListener(VideoReviewActivity activity, RadioButton radio, RadioButton button, RadioButton label) {
        this.mode = 2;
        this.activity = activity;
        this.radio = radio;
        this.button = button;
        this.label = label;
    }
}
