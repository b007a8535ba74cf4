/*
 * Packs a VideoReviewActivity, a video Uri and a kind into a Runnable, so that work on the Uri can
 * be posted now and run later on whatever thread executes it. Kind 0 loads the Uri, and every
 * other value, including negatives, validates it.
 */
package cn.drasano.videooverlay;

import android.net.Uri;

/**
 * Runnable that hands a video Uri to VideoReviewActivity.
 *
 *   - Case 0: loadVideoFromUri(uri)
 *   - Other:  validateVideoUri(uri)
 */
public final class VideoUriTask implements Runnable {

    public final int kind;
    public final VideoReviewActivity activity;
    public final Uri uri;

    public VideoUriTask(VideoReviewActivity activity, Uri uri, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                VideoReviewActivity.loadVideoFromUri(activity, uri);
                break;
            }
            default: {
                VideoReviewActivity.validateVideoUri(activity, uri);
                break;
            }
        }
    }
}
