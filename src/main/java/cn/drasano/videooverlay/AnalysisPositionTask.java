/*
 * Holds an AnalysisActivity and a list position so that one of two lap handlers can be called
 * later, on whichever thread runs this Runnable.
 */
package cn.drasano.videooverlay;

public final class AnalysisPositionTask implements Runnable {
    public final int action;
    public final AnalysisActivity activity;
    public final int position;

    public AnalysisPositionTask(AnalysisActivity activity, int position, int action) {
        this.action = action;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        // Action 0 selects the lap dropdown entry; any other value runs the no-video lap selection
        // with the same position.
        switch (action) {
            case 0:
                AnalysisActivity.selectLapDropdown(activity, position);
                return;
            default:
                AnalysisActivity.onNoVideoLapSelected(activity, position);
                return;
        }
    }
}
