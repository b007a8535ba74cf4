/*
 * Adapts four listener interfaces into calls on the hosting activity. A track pick writes its
 * coordinates into a VideoAlignActivity. Seeks, corner taps and activity results are forwarded to
 * static handlers of AnalysisActivity. Each callback casts target to the activity type it needs,
 * so an instance must only be registered for interfaces that match the activity it holds, or a
 * ClassCastException follows.
 */
package cn.drasano.videooverlay;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import androidx.appcompat.app.AppCompatActivity;
import cn.drasano.videooverlay.views.MapView;
import cn.drasano.videooverlay.views.SpeedChartView;
import cn.drasano.videooverlay.views.TrackPickView;

public final class AnalysisCallbacks implements SpeedChartView.OnCornerTapListener, MapView.OnSeekListener, ActivityResultCallback, TrackPickView.OnPickListener {
    /**
     * Selects the activity-result handler: 2 routes to the video pick handler, and any other value
     * routes to the align handler.
     */
    public final int kind;
    public final AppCompatActivity target;

    public AnalysisCallbacks(AppCompatActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onPick(double xMeters, double yMeters) {
        // The target must be a VideoAlignActivity here. The pick is stored in its pickX and pickY
        // fields, and the hint text switches to the second step.
        VideoAlignActivity activity = (VideoAlignActivity) target;
        activity.pickX = xMeters;
        activity.pickY = yMeters;
        activity.stepHintText.setText(activity.labels.step2Hint);
        // Buttons are refreshed only after both coordinates are stored, so their state reflects the
        // new pick.
        activity.updateButtons();
    }

    @Override
    public void onActivityResult(Object result) {
        // The result is cast to ActivityResult, so this callback only fits launchers whose output
        // is an ActivityResult.
        switch (kind) {
            case 2:
                AnalysisActivity.onVideoPickResult((AnalysisActivity) target, (ActivityResult) result);
                return;
            default:
                AnalysisActivity.onAlignResult((AnalysisActivity) target, (ActivityResult) result);
                return;
        }
    }

    @Override
    public void onSeek(float xNorm) {
        AnalysisActivity.seekVideoTimeFrom((AnalysisActivity) target, xNorm);
    }

    @Override
    public void onCornerTap(int cornerIndex, float fraction) {
        AnalysisActivity.onDualCornerSeek((AnalysisActivity) target, cornerIndex, fraction);
    }
}
