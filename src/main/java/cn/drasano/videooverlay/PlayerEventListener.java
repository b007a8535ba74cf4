package cn.drasano.videooverlay;

import androidx.media3.common.Player;

/**
 * Player event listener for AnalysisActivity.
 *
 * Handles: onPositionDiscontinuity (posts a task to the UI handler),
 * onPlaybackStateChanged (creates the overlay renderer and starts the frame loop when ready),
 * onIsPlayingChanged and onVideoSizeChanged — all delegate to Activity methods.
 */
public final class PlayerEventListener implements Player.Listener {

    public final AnalysisActivity activity;

    public PlayerEventListener(AnalysisActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo p0, Player.PositionInfo p1, int idx) {
        // Handled later on the UI handler rather than inside the player callback.
        AnalysisActivity.getUiHandler(activity).post(new AnalysisTask(activity, 1));
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // STATE_READY (3): create the overlay renderer if it does not exist yet
        if (state == 3 && AnalysisActivity.getOverlayRenderer(activity) == null) {
            AnalysisActivity.initOverlayRendererNow(activity);
        }
        // STATE_READY (3): kick off frame loop if not already running
        if (state == 3 && !AnalysisActivity.isChoreoRunning(activity)) {
            AnalysisActivity.beginFrameLoop(activity);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Starting playback also starts the loop. The isChoreoRunning guard keeps it from being
        // started twice.
        if (isPlaying && !AnalysisActivity.isChoreoRunning(activity)) {
            AnalysisActivity.beginFrameLoop(activity);
        }
    }
    @Override
    public void onVideoSizeChanged(androidx.media3.common.VideoSize videoSize) {
        // A 0×0 size means the size is not known yet and is skipped. The layout is reapplied only
        // when the ratio string changes.
        if (AnalysisActivity.getViewMode(activity) == ViewMode.DUAL_VIDEO
                && videoSize.width > 0 && videoSize.height > 0) {
            String r = AnalysisActivity.probeDualVideoRatio(activity);
            if (!r.equals(AnalysisActivity.getDualVideoRatioStr(activity))) {
                AnalysisActivity.setDualVideoRatioStr(activity, r);
                AnalysisActivity.applyDualVideoLayoutEnabled(activity);
            }
        }
    }
}
