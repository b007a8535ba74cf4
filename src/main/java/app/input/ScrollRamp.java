package app.input;

import android.view.animation.AnimationUtils;

/**
 * Speed ramp of {@link AutoScrollListener}: ramps up over rampUpMillis after start(), and down from
 * stopValue over rampDownElapsed once lastTime (the stop time) is set; -1 means not stopping.
 * stopTime is the time of the last computed delta.
 */
public final class ScrollRamp {
    public long startTime;
    public long lastTime;
    public long stopTime;
    public int rampUpMillis;
    public int rampDownMillis;
    public int rampDownElapsed;
    public float stopValue;
    public float velocityX;
    public float velocityY;
    public int deltaX;
    public int deltaY;

    public void start() {
        startTime = AnimationUtils.currentAnimationTimeMillis();
        lastTime = -1L;
        stopTime = startTime;
        stopValue = 0.5f;
        deltaX = 0;
        deltaY = 0;
    }

    public boolean isFinished() {
        return lastTime > 0 && AnimationUtils.currentAnimationTimeMillis() > lastTime + rampDownElapsed;
    }

    /** Ramp value at time: 0 to 0.5 while ramping up, then from 1 - stopValue up to 1 while stopping. */
    public float getValueAt(long time) {
        if (time < startTime) return 0.0f;
        if (lastTime < 0 || time < lastTime) {
            return 0.5f * AutoScrollListener.clamp((time - startTime) / (float) rampUpMillis, 0.0f, 1.0f);
        }
        return (1.0f - stopValue) + stopValue * AutoScrollListener.clamp((time - lastTime) / (float) rampDownElapsed, 0.0f, 1.0f);
    }

    /** Pixels to scroll since the last call: elapsed time × eased ramp value × velocity. */
    public void computeScrollDelta() {
        long now = AnimationUtils.currentAnimationTimeMillis();
        float value = getValueAt(now);
        float scale = -4.0f * value * value + 4.0f * value;
        long elapsed = now - stopTime;
        stopTime = now;
        deltaX = (int) (elapsed * scale * velocityX);
        deltaY = (int) (elapsed * scale * velocityY);
    }
}
