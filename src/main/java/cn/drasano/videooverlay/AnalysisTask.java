/*
 * Holds an AnalysisActivity and an action code so that one of two activity steps can run later as
 * a Runnable.
 */
package cn.drasano.videooverlay;

public final class AnalysisTask implements Runnable {
    public final int action;
    public final AnalysisActivity activity;

    public AnalysisTask(AnalysisActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Action 0 shows the overlay surface; every other value runs a single tick.
        switch (action) {
            case 0:
                AnalysisActivity.showOverlaySurface(activity);
                return;
            default:
                AnalysisActivity.tickSingle(activity);
                return;
        }
    }
}
