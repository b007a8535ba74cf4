/*
 * Turns seek bar changes into a session time or a narration volume on the host activity, chosen by
 * mode. Modes 0 and 1 read progress as thousandths of the range, and the volume mode reads it as a
 * percentage, which fits a bar max of 1000 and 100 respectively. In modes 0 and 1, touching the
 * bar stops playback first.
 */
package cn.drasano.videooverlay;

import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

// 单一类承载 3 个 OnSeekBarChangeListener（按 mode 区分）：
//   0 = AnalysisActivity 双视频行 seekbar（进度拖动 + 拖动时暂停）
//   1 = AnalysisActivity NoVideo seekbar（进度拖动 + 暂停）
//   其它 = VideoReviewActivity 音量 seekbar（拖动调 NarrationPlayer 音量）
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final int mode;
    /**
     * Cast to AnalysisActivity in modes 0 and 1 and to VideoReviewActivity otherwise, so the host
     * must match the mode.
     */
    public final AppCompatActivity host;

    public SeekBarListener(AppCompatActivity host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
        switch (mode) {
        case 0: {
            AnalysisActivity act = (AnalysisActivity) host;
            // Only user drags scrub; programmatic progress updates, and drags while dual seeking
            // is suppressed, are ignored.
            if (fromUser && !AnalysisActivity.isDualSuppressSeek(act)) {
                // e.g. progress 250 passes 0.25 to scrubDualTo.
                AnalysisActivity.scrubDualTo(act, progress / 1000f);
            }
            return;
        }
        case 1: {
            AnalysisActivity act = (AnalysisActivity) host;
            // A session duration of zero or less skips the update, so no time is set.
            if (fromUser && AnalysisActivity.getSessionDurationS(act) > 0) {
                AnalysisActivity.setNoVideoCurrentTSec(act,
                        AnalysisActivity.getSessionDurationS(act) * (progress / 1000.0));
                AnalysisActivity.refreshNoVideoUi(act);
            }
            return;
        }
        default: {
            VideoReviewActivity act = (VideoReviewActivity) host;
            if (VideoReviewActivity.narrationPlayerOf(act) != null) {
                // Volume follows programmatic changes as well as drags; progress 100 gives full
                // volume, and setVolume clamps anything outside 0..1.
                VideoReviewActivity.narrationPlayerOf(act).setVolume(progress / 100f);
            }
            return;
        }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar sb) {
        switch (mode) {
        case 0: {
            AnalysisActivity act = (AnalysisActivity) host;
            // Both players are paused and the button is refreshed only if dual playback was
            // active.
            if (AnalysisActivity.isDualPlaying(act)) {
                AnalysisActivity.clearDualPlaying(act);
                if (AnalysisActivity.getPlayer(act) != null) AnalysisActivity.getPlayer(act).setPlayWhenReady(false);
                if (AnalysisActivity.getPlayer2(act) != null) AnalysisActivity.getPlayer2(act).setPlayWhenReady(false);
                AnalysisActivity.updateDualPlayButton(act);
            }
            return;
        }
        case 1: {
            AnalysisActivity act = (AnalysisActivity) host;
            // No-video playback is cleared on every touch start, whatever its previous state.
            AnalysisActivity.clearNoVideoPlaying(act);
            AnalysisActivity.updateNoVideoPlayButton(act);
            return;
        }
        default:
            return;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar sb) {
        // 各 mode 均为空实现
    }
}
