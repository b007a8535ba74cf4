/*
 * Connects dragging the speed chart's playhead to the analysis video. When a drag starts, it
 * records whether the video was playing and then pauses it. Each seek moves the player and the map
 * playhead, and the drag's end resumes a playing video. Seeking and resuming reach the player only
 * outside no-video mode, when the dropdown index is valid and the selected lap's absoluteLapIdx is
 * among the video-covered laps.
 */
package cn.drasano.videooverlay;

import cn.drasano.videooverlay.views.SpeedChartView;

// 速度图播放头拖动：拖动开始时暂停视频，拖动中跟随 seek，结束时按条件恢复播放。
public final class AnalysisPlayheadListener implements SpeedChartView.OnPlayheadDragListener {

    public final AnalysisActivity activity;

    public AnalysisPlayheadListener(AnalysisActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDragEnd() {
        AnalysisActivity act = activity;
        if (!AnalysisActivity.isNoVideoMode(act)
                && AnalysisActivity.getCurrentDropdownIdx(act) >= 0
                && AnalysisActivity.getCurrentDropdownIdx(act) < AnalysisActivity.getAllSessionLapTraces(act).size()
                && AnalysisActivity.getVideoCoveredLapIdx(act).contains(
                        AnalysisActivity.getAllSessionLapTraces(act)
                                .get(AnalysisActivity.getCurrentDropdownIdx(act)).absoluteLapIdx)) {
            // Play resumes only when the video was playing before the drag; the flag is cleared
            // just after.
            if (AnalysisActivity.getPlayer(act) != null && AnalysisActivity.getWasPlayingBeforeDrag(act)) AnalysisActivity.getPlayer(act).setPlayWhenReady(true);
        }
        AnalysisActivity.setWasPlayingBeforeDrag(act, false);
    }

    @Override
    public final void onDragStart() {
        AnalysisActivity act = activity;
        AnalysisActivity.setWasPlayingBeforeDrag(act,
                AnalysisActivity.getPlayer(act) != null && AnalysisActivity.getPlayer(act).isPlaying());
        // Pauses only after the playing state is captured; capturing it afterwards would always
        // read false.
        if (AnalysisActivity.getPlayer(act) != null) AnalysisActivity.getPlayer(act).setPlayWhenReady(false);
    }

    @Override
    public final void onSeek(float t) {
        AnalysisActivity act = activity;
        if (!AnalysisActivity.isNoVideoMode(act)
                && AnalysisActivity.getCurrentDropdownIdx(act) >= 0
                && AnalysisActivity.getCurrentDropdownIdx(act) < AnalysisActivity.getAllSessionLapTraces(act).size()
                && AnalysisActivity.getVideoCoveredLapIdx(act).contains(
                        AnalysisActivity.getAllSessionLapTraces(act)
                                .get(AnalysisActivity.getCurrentDropdownIdx(act)).absoluteLapIdx)) {
            // t is multiplied by 1000 and truncated, e.g. 12.5 becomes 12500.
            if (AnalysisActivity.getPlayer(act) != null) AnalysisActivity.getPlayer(act).seekTo((long) (t * 1000));
        }
        // The map playhead follows the drag whenever a lap is loaded, even without video.
        if (AnalysisActivity.getCurrentLap(act) != null) AnalysisActivity.getMapView(act).setPlayheadAtT(t);
    }
}
