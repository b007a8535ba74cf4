package androidx.activity;

import cn.drasano.videooverlay.VideoAlignActivity;

/**
 * Runnable shared by several screens: {@code new j_2(kind, target)} runs the job of that kind on
 * target. Each kind is one screen's task.
 */
public final class j_2 implements Runnable {
    public final int a;
    public final Object b;

    public j_2(int kind, Object target) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void run() {
        switch (a) {
            case 4: {
                // VideoAlignActivity playback ticker: time text and seek bar of the visible step,
                // the step-2 track marker; reposts itself until onDestroy removes it.
                VideoAlignActivity act = (VideoAlignActivity) b;
                if (act.player != null) {
                    long pos = act.player.getCurrentPosition(), dur = act.player.getDuration();
                    String t = VideoAlignActivity.formatTime(pos / 1000.0);
                    if (!act.confirmStep) {
                        act.timeText.setText(t);
                        if (!act.seeking && dur > 0) act.seekBar.setProgress((int) (pos * 1000 / dur));
                    } else {
                        act.timeText2.setText(t);
                        if (!act.paused && dur > 0) act.seekBar2.setProgress((int) (pos * 1000 / dur));
                        act.updateMarkerPosition();
                    }
                }
                act.mainHandler.postDelayed(this, 50);
                return;
            }
            default:
                return;
        }
    }
}
