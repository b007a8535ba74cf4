/*
 * Routes spinner selections to AnalysisActivity. For kind 0, a newly picked position is first
 * stored on the activity and then applied to it. Selections are dropped in dual-video mode or when
 * they equal the stored position, and every other kind and every empty selection does nothing.
 */
package cn.drasano.videooverlay;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item selection listener for the AnalysisActivity spinner (kind 0): applies the new position
 * unless in dual-video mode. Other kinds do nothing.
 */
public final class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

    public final int kind;
    public final Object target;

    public ItemSelectedListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        switch (this.kind) {
            case 0: { AnalysisActivity activity = (AnalysisActivity) target;
                // Comparing with the stored position keeps a report of the already chosen item
                // from reapplying it. Storing before applying means the stored value is already
                // current while applySpinnerPosition runs.
                if (AnalysisActivity.getViewMode(activity) != ViewMode.DUAL_VIDEO
                        && pos != AnalysisActivity.getSpinnerPosition(activity)) {
                    AnalysisActivity.setSpinnerPosition(activity, pos);
                    AnalysisActivity.applySpinnerPosition(activity, pos);
                } break; }
        }
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {
        switch (kind) {
            default: break;
        }
    }
}
