/*
 * Ties media3 playback events to VideoReviewActivity. Starting playback starts the frame loop.
 * Stopping queues one overlay render and marks the loop stopped. The first ready state creates the
 * overlay renderer and records the duration. Errors appear in the status text, and a seek
 * re-renders the overlay, re-syncs narration and hides the caption. View changes go through
 * runOnUiThread, and overlay renders go through the activity's render handler.
 */
package cn.drasano.videooverlay;

import android.util.Log;
import android.view.View;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

public final class VideoReviewPlayerListener implements Player.Listener {
    public final VideoReviewActivity activity;

    public VideoReviewPlayerListener(VideoReviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        VideoReviewActivity activity = this.activity;
        if (isPlaying) {
            VideoReviewActivity.startFrameLoopOf(activity);
        } else {
            // Queues one overlay render with action 1 on the render handler, then marks the frame
            // loop as stopped.
            VideoReviewActivity.renderHandlerOf(activity).post(new PlayerTask(this, 1));
            VideoReviewActivity.markFrameLoopStopped(activity);
        }
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        Log.i("VideoReviewActivity", "playback state " + state);
        VideoReviewActivity activity = this.activity;
        // State 3 is Player.STATE_READY. The renderer is created on a ready state only when none
        // exists yet.
        if (state == 3 && VideoReviewActivity.overlayRendererOf(activity) == null) {
            VideoReviewActivity.initOverlayRendererOf(activity);
        }
        // The duration is stored in seconds only while none is known yet; for example, 83500 ms
        // becomes 83.5 s. The trim slider is then set up on the UI thread through task 11.
        if (state == 3 && VideoReviewActivity.playerOf(activity) != null
                && VideoReviewActivity.playerOf(activity).getDuration() > 0
                && VideoReviewActivity.videoDurationOf(activity) <= 0) {
            VideoReviewActivity.setVideoDuration(activity, VideoReviewActivity.playerOf(activity).getDuration() / 1000.0);
            Log.i("VideoReviewActivity", "video duration = " + VideoReviewActivity.videoDurationOf(activity) + "s, updating trim slider");
            activity.runOnUiThread(new VideoReviewTask(activity, 11));
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        Log.e("VideoReviewActivity", "player error", error);
        VideoReviewActivity activity = this.activity;
        // Shows the error message after the prefix taken from the activity's strings, and makes
        // the status view visible.
        VideoReviewActivity.extractStatusOf(activity).setText(VideoReviewActivity.stringsOf(activity).playerErrorPrefix + error.getMessage());
        VideoReviewActivity.extractStatusOf(activity).setVisibility(View.VISIBLE);
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        VideoReviewActivity activity = this.activity;
        VideoReviewActivity.renderHandlerOf(activity).post(new PlayerTask(this, 0));
        if (VideoReviewActivity.narrationPlayerOf(activity) != null) {
            // Narration is synced to the new position in seconds; for example, 12500 ms gives
            // 12.5.
            VideoReviewActivity.narrationPlayerOf(activity).syncTo(newPosition.positionMs / 1000.0);
        }
        // Resets the shared VideoTranscoder state after every discontinuity, then hides the
        // caption on the UI thread through task 10.
        VideoTranscoder.resetState();
        activity.runOnUiThread(new VideoReviewTask(activity, 10));
    }
}
