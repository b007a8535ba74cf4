/*
 * Seek bar listener for VideoAlignActivity: while the user drags, it maps the bar position to a
 * player position and seeks, and it raises a flag on the activity for the length of the touch. The
 * kind picks the flag: seeking for kind 0, paused for any other value.
 */
package cn.drasano.videooverlay;

import android.widget.SeekBar;

/**
 * VideoAlignActivity 两条进度条的拖动监听: 用户拖动时按进度 seek,
 * kind=0 与其他 kind 各自记录拖动状态.
 */
public final class AlignSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final int kind;
    public final VideoAlignActivity activity;

    public AlignSeekBarListener(VideoAlignActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (kind) {
            case 0: {
                // Only user drags seek, and only with a positive duration. Progress counts
                // thousandths of the duration, so progress 250 on a 40000 ms clip seeks to 10000
                // ms.
                if (fromUser && activity.player != null) {
                    long dur = activity.player.getDuration();
                    if (dur > 0) activity.player.seekTo((long) (progress / 1000.0 * dur));
                }
                break;
            }
            default: {
                // Same mapping as kind 0; the kinds differ only in the touch flags below.
                if (fromUser && activity.player != null) {
                    long dur = activity.player.getDuration();
                    if (dur > 0) activity.player.seekTo((long) (progress / 1000.0 * dur));
                }
                break;
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar sb) {
        switch (kind) {
            case 0:
                activity.seeking = true;
                break;
            default:
                activity.paused = true;
                break;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar sb) {
        switch (kind) {
            case 0:
                activity.seeking = false;
                break;
            default:
                activity.paused = false;
                break;
        }
    }
}
