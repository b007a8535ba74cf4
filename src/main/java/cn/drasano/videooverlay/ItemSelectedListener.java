package cn.drasano.videooverlay;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item selection listener for spinners, popup lists and search views.
 *
 * Uses an integer discriminator to select the specific listener logic:
 *   - case 0: AnalysisActivity spinner — applies the new position unless in dual-video mode
 *   - case 1: popup list — un-hides the list selection
 *   - other:  SearchView — forwards the selected position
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
            case 0: { AnalysisActivity r0 = (AnalysisActivity) target;
                // Spinner changes are ignored in dual-video mode. Reselecting the current position
                // does nothing.
                if (AnalysisActivity.getViewMode(r0) != ViewMode.DUAL_VIDEO
                        && pos != AnalysisActivity.getSpinnerPosition(r0)) {
                    // The new position is stored before it is applied, so a selection fired again
                    // while applying hits the equality check and stops.
                    AnalysisActivity.setSpinnerPosition(r0, pos);
                    AnalysisActivity.applySpinnerPosition(r0, pos);
                } break; }
        }
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {
        switch (kind) {
            default: break;
        }
    }
}
