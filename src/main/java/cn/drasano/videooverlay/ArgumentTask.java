/*
 * Bundles a target, one argument and a kind code, and calls an AnalysisActivity or
 * VideoReviewActivity static method when run. Target and argument are cast according to kind, so
 * the creator must pair them correctly: kind 0 needs an AnalysisActivity and a Uri, kind 1 a
 * Button and a String, and any other kind a VideoReviewActivity and a TextView.
 */
package cn.drasano.videooverlay;

import android.net.Uri;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

public final class ArgumentTask implements Runnable {
    public final int kind;
    /**
     * Typed as KeyEvent.Callback, which both activities and views implement, so this one field can
     * hold either.
     */
    public final KeyEvent.Callback target;
    public final Object argument;

    public ArgumentTask(KeyEvent.Callback target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AnalysisActivity.onVideoPickedValidate((AnalysisActivity) target, (Uri) argument);
                return;
            case 1:
                VideoReviewActivity.applyButtonText((Button) target, (String) argument);
                return;
            default:
                VideoReviewActivity.updateStatusText((VideoReviewActivity) target, (TextView) argument);
                return;
        }
    }
}
