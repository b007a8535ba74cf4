/*
 * Serves as both an activity-result callback and a narration message listener for
 * VideoReviewActivity, with kind choosing the handler. For activity results, kind 1 means import
 * and any other kind means pick. For messages, kind 0 means narration changed and any other kind
 * means narration event. The narration completion and error listeners call onMessage with null
 * when a clip ends or fails.
 */
package cn.drasano.videooverlay;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class VideoReviewResultCallback implements ActivityResultCallback {
    public final int kind;
    public final VideoReviewActivity activity;

    public VideoReviewResultCallback(VideoReviewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (kind) {
            case 1:
                VideoReviewActivity.onImportResult(activity, (ActivityResult) result);
                return;
            default:
                VideoReviewActivity.onPickResult(activity, (ActivityResult) result);
                return;
        }
    }

    /**
     * eventName may be null; the narration listeners pass null when the current clip ends or
     * fails.
     */
    public void onMessage(String eventName) {
        switch (kind) {
            case 0:
                VideoReviewActivity.onNarrationChanged(activity, eventName);
                return;
            default:
                VideoReviewActivity.onNarrationEvent(activity, eventName);
                return;
        }
    }
}
