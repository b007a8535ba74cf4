/*
 * Scrolls a ListView automatically while a touch is held near its edges. On each down or move
 * event, onTouch turns the touch position into per-axis speeds with computeTargetVelocity and
 * stores them in the shared ScrollRamp. If the list can still move vertically, it marks the scroll
 * active and starts a reused MainThreadTask, either at once or after the tap timeout. Up and
 * cancel go through updateScroll, which clears active while suspended and otherwise records
 * ramp-down timing. The listener never consumes events, so the list still receives every touch.
 */
package app.input;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import androidx.core.view.ViewCompat;

import cn.drasano.videooverlay.MainThreadTask;

public final class AutoScrollListener implements View.OnTouchListener {
    /**
     * System tap timeout, read once when the class loads and used as the start delay.
     */
    public static final int tapTimeout;
    /**
     * Created on the first start and reused for later starts.
     */
    public MainThreadTask scrollRunnable;
    /**
     * Set after the first start in a gesture and cleared on down, so later starts in the same
     * gesture skip the delay.
     */
    public boolean flingStarted;
    public boolean suspended;
    public boolean touchDown;
    public boolean active;
    public boolean enabled;
    /**
     * Shared with the scroll task: onTouch writes the velocities here and updateScroll writes the
     * ramp-down timing and value.
     */
    public final ScrollRamp scroller;
    /**
     * The per-axis tuning arrays below are indexed 0 for horizontal and 1 for vertical.
     */
    public final float[] edgeLimit;
    public final ListView listView;
    public final ListView targetView;
    public final AccelerateInterpolator interpolator;
    public final float[] edgeRatio;
    public final float[] speedFactor;
    public final float[] minSpeed;
    public final float[] maxSpeed;
    public final int delay;
    /**
     * Selects the formula in getEdgeValue; the constructor sets 1.
     */
    public final int edgeMode;

    static {
        tapTimeout = ViewConfiguration.getTapTimeout();
    }

    /**
     * Edge zones are 20% of the view with no size cap, and the speed factor is 0.001 of the list
     * size. The min and max speeds are density-scaled values divided by 1000: at density 2.0, max
     * is (int)(3150.5) / 1000 = 3.15 and min is (int)(630.5) / 1000 = 0.63. Ramp-up and ramp-down
     * both last 500 ms.
     */
    public AutoScrollListener(ListView listView) {
        ScrollRamp scroller = new ScrollRamp();
        scroller.startTime = Long.MIN_VALUE;
        scroller.lastTime = -1L;
        scroller.stopTime = 0L;
        this.scroller = scroller;
        interpolator = new AccelerateInterpolator();
        float[] ratios = {0.0f, 0.0f};
        edgeRatio = ratios;
        float[] limits = {Float.MAX_VALUE, Float.MAX_VALUE};
        edgeLimit = limits;
        float[] factors = {0.0f, 0.0f};
        speedFactor = factors;
        float[] minimums = {0.0f, 0.0f};
        minSpeed = minimums;
        float[] maximums = {Float.MAX_VALUE, Float.MAX_VALUE};
        maxSpeed = maximums;
        this.listView = listView;
        float density = Resources.getSystem().getDisplayMetrics().density;
        int maxScaled = (int) ((density * 1575.0f) + 0.5f);
        maximums[0] = maxScaled / 1000.0f;
        maximums[1] = maxScaled / 1000.0f;
        int minScaled = (int) ((density * 315.0f) + 0.5f);
        minimums[0] = minScaled / 1000.0f;
        minimums[1] = minScaled / 1000.0f;
        this.edgeMode = 1;
        limits[0] = Float.MAX_VALUE;
        limits[1] = Float.MAX_VALUE;
        ratios[0] = 0.2f;
        ratios[1] = 0.2f;
        factors[0] = 0.001f;
        factors[1] = 0.001f;
        this.delay = tapTimeout;
        scroller.rampUpMillis = 500;
        scroller.rampDownMillis = 500;
        // targetView and listView are the same list, so the scroll-room checks and the size
        // lookups use one view.
        this.targetView = listView;
    }

    /**
     * Returns a signed speed for one axis: positive in the trailing zone (right or bottom),
     * negative in the leading one. Example on axis 1, with view and list 1000 px tall and the
     * touch at y 950: edgeSize is 200 and the leading value is 0. The trailing value is 1 - 50/200
     * = 0.75, which the interpolator squares to 0.5625. Multiplying by 0.001 * 1000 leaves 0.5625,
     * and clamping to [0.63, 3.15] at density 2 returns 0.63.
     */
    public final float computeTargetVelocity(int axis, float position, float viewSize, float targetSize) {
        float edgeSize = clamp(this.edgeRatio[axis] * viewSize, 0.0f, this.edgeLimit[axis]);
        float leadingValue = getEdgeValue(position, edgeSize);
        float value = getEdgeValue(viewSize - position, edgeSize) - leadingValue;
        float interpolated = 0.0f;
        AccelerateInterpolator accelerateInterpolator = this.interpolator;
        // The interpolator always gets a non-negative input and the sign is restored afterwards,
        // so both directions accelerate the same way.
        if (value < 0.0f) {
            interpolated = clamp(-accelerateInterpolator.getInterpolation(-value), -1.0f, 1.0f);
        } else if (value > 0.0f) {
            interpolated = clamp(accelerateInterpolator.getInterpolation(value), -1.0f, 1.0f);
        }
        // Outside both zones the result is exactly 0, so the minimum speed is not applied there.
        if (interpolated == 0.0f) {
            return 0.0f;
        }
        float factor = this.speedFactor[axis] * targetSize;
        float min = this.minSpeed[axis];
        float max = this.maxSpeed[axis];
        if (interpolated > 0.0f) {
            return clamp(interpolated * factor, min, max);
        }
        // Negative speeds are clamped by magnitude against the same min and max, then negated.
        return -clamp(-interpolated * factor, min, max);
    }

    /**
     * Checks whether the list can still move in the sign of the vertical velocity; the horizontal
     * velocity plays no part. Zero velocity gives 0/0 = NaN, which casts to int 0 and returns
     * false; an empty list also returns false.
     */
    public final boolean canScrollFurther() {
        ScrollRamp ramp = this.scroller;
        float velocityY = ramp.velocityY;
        int direction = (int) (velocityY / Math.abs(velocityY));
        Math.abs(ramp.velocityX);
        if (direction != 0) {
            ListView list = this.targetView;
            int count = list.getCount();
            if (count != 0) {
                int childCount = list.getChildCount();
                int firstVisiblePosition = list.getFirstVisiblePosition();
                if (direction > 0) {
                    // Moving down stops only when the last item is visible and its bottom lies
                    // inside the list.
                    if (firstVisiblePosition + childCount >= count && list.getChildAt(childCount - 1).getBottom() <= list.getHeight()) {
                        return false;
                    }
                    return true;
                } else if (direction < 0 && (firstVisiblePosition > 0 || list.getChildAt(0).getTop() < 0)) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    // How far the position reaches into the edge zone of the given size, by edge mode.
    public final float getEdgeValue(float distance, float edgeSize) {
        if (edgeSize != 0.0f) {
            int mode = this.edgeMode;
            // Modes 0 and 1 rise linearly from 0 at the zone's inner edge to 1 at the view edge. A
            // negative distance means the touch has left the view, and only mode 1 while active
            // keeps full strength there.
            if (mode == 0 || mode == 1) {
                if (distance < edgeSize) {
                    if (distance >= 0.0f) {
                        return 1.0f - (distance / edgeSize);
                    }
                    if (this.active && mode == 1) {
                        return 1.0f;
                    }
                }
            } else if (mode == 2 && distance < 0.0f) {
                // Mode 2 reacts only outside the view, growing by one for each edge size past it.
                return distance / (-edgeSize);
            }
        }
        return 0.0f;
    }

    /**
     * While suspended, this only clears active. Otherwise it stamps the ramp with the current
     * animation time and stores the ramp value at that moment as stopValue. It also records the
     * time since startTime clamped to [0, rampDownMillis]: 200 ms gives 200, and 800 ms gives 500.
     */
    public final void updateScroll() {
        if (this.suspended) {
            this.active = false;
            return;
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        ScrollRamp ramp = this.scroller;
        int elapsed = (int) (now - ramp.startTime);
        int rampDown = ramp.rampDownMillis;
        int clampedElapsed = elapsed > rampDown ? rampDown : elapsed < 0 ? 0 : elapsed;
        ramp.rampDownElapsed = clampedElapsed;
        ramp.stopValue = ramp.getValueAt(now);
        ramp.lastTime = now;
    }

    public static float clamp(float value, float min, float max) {
        return value > max ? max : value < min ? min : value;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // A disabled listener ignores all events.
        if (this.enabled) {
            int actionMasked = motionEvent.getActionMasked();
            // Action codes are MotionEvent constants (0 down, 1 up, 2 move, 3 cancel); down and
            // move fall through to the speed update, and any other action returns.
            if (actionMasked == 0) {
                this.touchDown = true;
                this.flingStarted = false;
            } else if (actionMasked == 1 || actionMasked == 3) {
                updateScroll();
                return false;
            } else if (actionMasked != 2) {
                return false;
            }
            float width = view.getWidth();
            ListView list = this.listView;

            // Each axis measures the touch against the touched view's size but scales the speed by
            // the list's size.
            float velocityX = computeTargetVelocity(0, motionEvent.getX(), width, (float) list.getWidth());
            float velocityY = computeTargetVelocity(1, motionEvent.getY(), view.getHeight(), (float) list.getHeight());
            ScrollRamp ramp = this.scroller;
            ramp.velocityX = velocityX;
            ramp.velocityY = velocityY;

            // Starts only when not already active and the list has room to move.
            if (!this.active && canScrollFurther()) {
                if (this.scrollRunnable == null) {
                    this.scrollRunnable = new MainThreadTask(9, this);
                }
                this.active = true;
                this.suspended = true;
                int postDelay;
                // The first start of a gesture waits one tap timeout; later starts, or a delay of
                // zero or less, run the task immediately.
                if (this.flingStarted || (postDelay = this.delay) <= 0) {
                    this.scrollRunnable.run();
                } else {
                    ViewCompat.postOnAnimationDelayed(list, this.scrollRunnable, postDelay);
                }
                this.flingStarted = true;
            }
        }
        // Returning false leaves the event to the list's own handling.
        return false;
    }
}
