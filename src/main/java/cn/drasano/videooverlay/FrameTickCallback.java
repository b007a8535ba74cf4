/*
 * Runs per-frame work on the Choreographer for one of three screens, picked by kind: 0 ticks the
 * analysis screen, 1 fills the live lap timer view, and any other value ticks the video review
 * screen. Kind 0 and the default kind post themselves again only while that activity's player is
 * playing. Otherwise they call the activity's clear method, and something else must post the
 * callback again to restart the loop. Kind 1 posts itself again on every frame and, when GPS and
 * the view are present, builds a snapshot from the latest fix, the lap tracker and the best-lap
 * table, then copies it into the view.
 */
package cn.drasano.videooverlay;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Choreographer;

import app.overlay.ConvexHullBuilder;
import app.overlay.GpsFix;
import app.overlay.LapTimerView;
import app.overlay.LongBitSet;
import app.overlay.ValuePair;

// 单一类承载 3 个 FrameCallback（kind 选其一）
public final class FrameTickCallback implements Choreographer.FrameCallback {

    /**
     * Chooses the branch in doFrame; the activity given to the constructor is cast to the matching
     * type, so a mismatch throws ClassCastException on the first frame.
     */
    public final int kind;
    public final Activity activity;

    public FrameTickCallback(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        switch (kind) {
        case 0:
            AnalysisActivity act = (AnalysisActivity) activity;
            // The tick also runs on the frame that finds the player stopped, so there is one last
            // update before the loop ends.
            AnalysisActivity.tickFrame(act);
            if (AnalysisActivity.getPlayer(act) != null && AnalysisActivity.getPlayer(act).isPlaying()) {
                AnalysisActivity.getChoreographer(act).postFrameCallback(this);
            } else {
                // No callback is posted again here, so the loop stays stopped until this callback
                // is posted anew.
                AnalysisActivity.clearChoreoRunning(act);
            }
            return;
        case 1:
            LiveDashboardActivity dashboard = (LiveDashboardActivity) activity;
            // Without GPS or a view nothing is drawn, but the callback is still posted again
            // below, so the loop keeps polling.
            if (dashboard.gpsConnected && dashboard.cameraView != null) {
                final LongBitSet bestLap = dashboard.bestLap;
                ConvexHullBuilder tracker = dashboard.lapTracker;
                long nowMs = 0L;
                GpsFix latest = dashboard.lastFix;
                if (latest != null) {
                    // Moves the fix time forward by the time since the fix arrived, so the clock
                    // keeps running between fixes; e.g. timeMs 120000 received 250 ms ago gives
                    // nowMs 120250. With no fix, nowMs stays 0.
                    long fixAge = SystemClock.elapsedRealtime() - dashboard.lastFixTime;
                    nowMs = latest.timeMs + fixAge;
                }
                long currentLapMs = 0L;
                if (tracker.started) {
                    // Clamped at 0, so a nowMs of 0 or one earlier than startTime shows 0 rather
                    // than a negative lap time.
                    currentLapMs = Math.max(0L, nowMs - tracker.startTime);
                }
                double dist = tracker.lastDistance;
                long deltaMs;
                ValuePair bestLapTable = (ValuePair) bestLap.child;
                if (bestLapTable == null) {
                    // Long.MIN_VALUE marks that there is no best-lap table to compare against.
                    deltaMs = Long.MIN_VALUE;
                } else {
                    long baselineMs = 0L;
                    long[] millis = (long[]) bestLapTable.second;
                    double[] distances = (double[]) bestLapTable.first;
                    int len = distances.length;
                    // Finds the best lap's elapsed millis at the same distance: it clamps to the
                    // first or last entry outside the table, and otherwise binary-searches the
                    // ascending distances for the bracketing pair; an empty table gives 0.
                    if (len == 0) {
                        baselineMs = 0L;
                    } else if (dist <= distances[0]) {
                        baselineMs = millis[0];
                    } else if (dist >= distances[len - 1]) {
                        baselineMs = millis[len - 1];
                    } else {
                        int lo = 0;
                        int hi = len - 1;
                        // Keeps distances[lo] <= dist < distances[hi] and ends with hi == lo + 1.
                        while (lo + 1 < hi) {
                            int mid = (lo + hi) >>> 1;
                            if (distances[mid] <= dist) {
                                lo = mid;
                            } else {
                                hi = mid;
                            }
                        }
                        double span = distances[hi] - distances[lo];
                        // A zero or negative span would make the division meaningless, so the
                        // lower entry's time is used.
                        if (span <= 0.0) {
                            baselineMs = millis[lo];
                        } else {
                            // Linear interpolation, e.g. distances 100 and 200 m with millis 10000
                            // and 18000 and dist 150 gives frac 0.5 and baseline 14000.
                            double frac = (dist - distances[lo]) / span;
                            long base = millis[lo];
                            baselineMs = base + Math.round(frac * (millis[hi] - base));
                        }
                    }
                    // A positive delta means the current lap is behind the best lap at this
                    // distance.
                    deltaMs = currentLapMs - baselineMs;
                }
                boolean dimmed = dashboard.bleState == 10;
                float speedKmh = 0f;
                GpsFix speedFix = dashboard.lastFix;
                if (speedFix != null && !Double.isNaN(speedFix.speed)) {
                    speedKmh = (float) dashboard.lastFix.speed;
                }
                LapTimerView v = dashboard.cameraView;
                // Speed is shown when bleState is 9 or 10; only 10 also sets dimmed.
                boolean showSpeed = (dashboard.bleState == 9) || dimmed;
                boolean ready = tracker.ready;
                boolean started = tracker.started;
                int lapIndex = tracker.pointCount;
                ValuePair bestTable = (ValuePair) bestLap.child;
                boolean hasBaseline = bestTable != null;
                long lastLapMs = dashboard.lastLapTime;
                // -1 when there is no best-lap table; otherwise the bits field of bestLap.
                long bestLapMs = bestTable != null ? bestLap.bits : -1L;
                v.showSpeed = showSpeed;
                v.dimmed = dimmed;
                v.speed = speedKmh;
                // The view's started field receives tracker.ready, and lapRunning receives
                // tracker.started.
                v.started = ready;
                v.lapRunning = started;
                v.lapIndex = lapIndex;
                v.currentLapMillis = currentLapMs;
                v.distanceMeters = dist;
                v.deltaMillis = deltaMs;
                v.hasBaseline = hasBaseline;
                v.lastLapMillis = lastLapMs;
                v.bestLapMillis = bestLapMs;
                v.invalidate();
            }
            // Posted on the global Choreographer on every frame with no stop condition, so this
            // loop runs until the callback is removed elsewhere.
            Choreographer.getInstance().postFrameCallback(this);
            return;
        default:
            VideoReviewActivity review = (VideoReviewActivity) activity;
            VideoReviewActivity.renderOverlayOf(review);
            if (VideoReviewActivity.playerOf(review) != null && VideoReviewActivity.playerOf(review).isPlaying()) {
                VideoReviewActivity.choreographerOf(review).postFrameCallback(this);
            } else {
                VideoReviewActivity.markFrameLoopStopped(review);
            }
            return;
        }
    }
}
