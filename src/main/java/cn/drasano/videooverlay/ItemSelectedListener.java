package cn.drasano.videooverlay;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.SearchView;

import popup.PopupDropDownList;
import popup.PopupListWindow;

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
            // Position -1 is AdapterView.INVALID_POSITION and is ignored. A missing drop-down list
            // is skipped.
            case 1: { if (pos == -1) break; PopupDropDownList r1 = ((PopupListWindow) target).dropDownList; if (r1 != null) {
                        r1.setListSelectionHidden(false);
                    } break; }
            default: { SearchView r2 = (SearchView) target; r2.o(pos); break; }
        }
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {
        switch (kind) {
            default: break;
        }
    }
}
