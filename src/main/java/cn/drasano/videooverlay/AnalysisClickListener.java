/*
 * Forwards each click on the analysis screen to one static handler on AnalysisActivity, chosen by
 * the integer kind fixed at construction, so one listener class serves fifteen buttons. The
 * clicked view is passed through unchanged, and the listener keeps no state beyond its activity
 * and kind.
 */
package cn.drasano.videooverlay;

public final class AnalysisClickListener implements android.view.View.OnClickListener {
    /**
     * Chooses the handler: 0 to 13 each map to their own handler, and every other value falls to
     * onDualCornerPrevClick.
     */
    public final int kind;
    public final AnalysisActivity activity;

    public AnalysisClickListener(AnalysisActivity analysisActivity, int kind) {
        this.kind = kind;
        this.activity = analysisActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(android.view.View view) {
        AnalysisActivity analysisActivity = this.activity;
        // Every case returns right after its call, so exactly one handler runs per click.
        switch (kind) {
            case 0:
                AnalysisActivity.onDualCornerNextClick(analysisActivity, view);
                return;
            case 1:
                AnalysisActivity.onDualSpeedClick(analysisActivity, view);
                return;
            case 2:
                AnalysisActivity.onNoVideoPlayClick(analysisActivity, view);
                return;
            case 3:
                AnalysisActivity.onRePickVideoClick(analysisActivity, view);
                return;
            case 4:
                AnalysisActivity.onPickVideoClick(analysisActivity, view);
                return;
            case 5:
                AnalysisActivity.onTwoViewClick(analysisActivity, view);
                return;
            case 6:
                AnalysisActivity.onThreeViewClick(analysisActivity, view);
                return;
            case 7:
                AnalysisActivity.onDualVideoModeClick(analysisActivity, view);
                return;
            case 8:
                AnalysisActivity.onDualSector1Click(analysisActivity, view);
                return;
            case 9:
                AnalysisActivity.onBackClick(analysisActivity, view);
                return;
            case 10:
                AnalysisActivity.onDualSector2Click(analysisActivity, view);
                return;
            case 11:
                AnalysisActivity.onDualSector3Click(analysisActivity, view);
                return;
            case 12:
                AnalysisActivity.onDualCmpPickClick(analysisActivity, view);
                return;
            case 13:
                AnalysisActivity.onDualPlayClick(analysisActivity, view);
                return;
            // Any kind outside 0 to 13, such as 14 or -1, lands here and runs
            // onDualCornerPrevClick.
            default:
                AnalysisActivity.onDualCornerPrevClick(analysisActivity, view);
                return;
        }
    }
}
