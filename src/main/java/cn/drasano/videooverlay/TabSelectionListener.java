/*
 * Maps the first three tabs of a TabLayout to three stored actions and runs the matching action
 * when a tab becomes selected.
 */
package cn.drasano.videooverlay;

import com.google.android.material.tabs.TabLayout;

public final class TabSelectionListener implements TabLayout.OnTabSelectedListener {
    public final ReviewActionRunnable firstAction;
    public final ReviewActionRunnable secondAction;
    public final ReviewActionRunnable thirdAction;

    public TabSelectionListener(ReviewActionRunnable firstAction, ReviewActionRunnable secondAction, ReviewActionRunnable thirdAction) {
        this.firstAction = firstAction;
        this.secondAction = secondAction;
        this.thirdAction = thirdAction;
    }

    @Override
    public final void onTabSelected(TabLayout.Tab selectedTab) {
        // Positions above 2 run nothing. Unselect and reselect events are empty, so tapping the
        // tab that is already selected does not repeat its action.
        int index = selectedTab.getPosition();
        if (index == 0) {
            firstAction.run();
        } else if (index == 1) {
            secondAction.run();
        } else if (index == 2) {
            thirdAction.run();
        }
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }
}
