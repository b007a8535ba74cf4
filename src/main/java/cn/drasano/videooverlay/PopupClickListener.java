/*
 * A click listener that passes its payload, its popup and the clicked view to one of two
 * VideoReviewActivity handlers, chosen by mode.
 */
package cn.drasano.videooverlay;

import android.view.View;
import android.widget.PopupWindow;

// 单一类承载 2 个 View.OnClickListener（按 mode 区分）：
//   0 = 弹层内容点击（VideoReviewActivity.onPopupContentClick）
//   其它 = 菜单项点击（VideoReviewActivity.onReviewMenuItemClick）
public final class PopupClickListener implements View.OnClickListener {

    public final int mode;
    public final VideoReviewActivity activity;
    /**
     * Cast to PopupContent in mode 0 and to ReviewMenuItem otherwise, so a payload of the wrong
     * type throws ClassCastException on click.
     */
    public final Object payload;
    public final PopupWindow popup;

    public PopupClickListener(VideoReviewActivity activity, Object payload, PopupWindow popup, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
        this.popup = popup;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
        case 0:
            VideoReviewActivity.onPopupContentClick(activity, (PopupContent) payload, popup, v);
            return;
        default:
            VideoReviewActivity.onReviewMenuItemClick(activity, (ReviewMenuItem) payload, popup, v);
            return;
        }
    }
}
