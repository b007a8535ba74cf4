/*
 * Runs one of two steps of the VideoReviewActivity render flow, chosen by the constructor used.
 * The first constructor sets kind 0, and run then calls onRenderDone with the overlays file and
 * the output path. The second sets kind 1, and run then calls startRender with a progress bar and
 * an overlay view. Two Object fields hold the constructor-specific values, and run casts them back
 * according to kind.
 */
package cn.drasano.videooverlay;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public final class VideoReviewLoadTask implements Runnable {
    public final int kind;
    public final VideoReviewActivity activity;
    public final Button button;
    public final File file;
    public final TextView statusView;
    /**
     * Holds the overlays File for kind 0 or the ProgressBar for kind 1.
     */
    public final Object firstExtra;
    /**
     * Holds the output path String for kind 0 or the overlay View for kind 1.
     */
    public final Object secondExtra;

    /**
     * Kind 0 constructor; overlays and outputPath go into the two extra fields.
     */
    public VideoReviewLoadTask(VideoReviewActivity activity, Button button, File file, TextView statusView, File overlays, String outputPath) {
        this.kind = 0;
        this.activity = activity;
        this.button = button;
        this.file = file;
        this.statusView = statusView;
        this.firstExtra = overlays;
        this.secondExtra = outputPath;
    }

    /**
     * Kind 1 constructor; progress and overlay go into the two extra fields.
     */
    public VideoReviewLoadTask(VideoReviewActivity activity, File file, ProgressBar progress, TextView statusView, Button button, View overlay) {
        this.kind = 1;
        this.activity = activity;
        this.file = file;
        this.firstExtra = progress;
        this.statusView = statusView;
        this.button = button;
        this.secondExtra = overlay;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                File overlays = (File) firstExtra;
                String outputPath = (String) secondExtra;
                VideoReviewActivity.onRenderDone(activity, button, file, statusView, overlays, outputPath);
                return;
            }
            default: {
                ProgressBar progress = (ProgressBar) firstExtra;
                View overlay = (View) secondExtra;
                VideoReviewActivity.startRender(activity, file, progress, statusView, button, overlay);
                return;
            }
        }
    }
}
