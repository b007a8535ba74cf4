package cn.drasano.videooverlay;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.core.view.ViewCompat;

import app.input.AutoScrollListener;
import app.input.ScrollRamp;
import app.overlay.BleScanner;

import java.util.Map;

/**
 * Runnable shared by several screens: {@code new MainThreadTask(kind, target)} runs the job of that
 * kind on target. Each kind is one screen's task.
 */
public final class MainThreadTask implements Runnable {
    public final int kind;
    public final Object target;

    public MainThreadTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                // BleProbeActivity screen refresh, every 500 ms while resumed: the status line and
                // one log line per notifying characteristic (bytes received so far, latest packet).
                BleProbeActivity probe = (BleProbeActivity) target;
                StringBuilder log = new StringBuilder();
                for (Map.Entry<String, SampleChunk> e : probe.discovered.entrySet()) {
                    SampleChunk s = e.getValue();
                    log.append(e.getKey()).append("  ").append(s.length).append(" B  ")
                            .append(BleProbeActivity.hexPreview(s.bytes, 32)).append('\n');
                }
                probe.logText = log.toString();
                probe.statusView.setText(probe.statusText);
                probe.logView.setText(probe.logText);
                probe.main.postDelayed(this, 500);
                return;
            }
            case 4: {
                // VideoAlignActivity playback ticker: time text and seek bar of the visible step,
                // the step-2 track marker; reposts itself until onDestroy removes it.
                VideoAlignActivity act = (VideoAlignActivity) target;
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
            case 9:
                autoScroll((AutoScrollListener) target);
                return;
            case 10: {
                // BleScanner reconnect, posted 1.5 s after the GPS dropped before its services
                // were found: connects again to the device it last targeted.
                BleScanner scanner = (BleScanner) target;
                if (scanner.targetDevice != null) {
                    scanner.connect(scanner.targetDevice);
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * AutoScrollListener frame (kind 9): starts the ramp on the first frame, stops when the ramp
     * ended or the list cannot move on, cancels the list's own touch handling once, scrolls the
     * list by the ramp's delta and asks for the next frame.
     */
    private void autoScroll(AutoScrollListener listener) {
        if (!listener.active) return;
        ScrollRamp ramp = listener.scroller;
        if (listener.suspended) {
            listener.suspended = false;
            ramp.start();
        }
        if (ramp.isFinished() || !listener.canScrollFurther()) {
            listener.active = false;
            return;
        }
        if (listener.touchDown) {
            listener.touchDown = false;
            long now = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
            listener.targetView.onTouchEvent(cancel);
            cancel.recycle();
        }
        ramp.computeScrollDelta();
        listener.targetView.scrollListBy(ramp.deltaY);
        ViewCompat.postOnAnimation(listener.targetView, this);
    }
}
