/*
 * Click listener for one list row, bound to a row index and to an owning activity whose type
 * depends on kind.
 */
package cn.drasano.videooverlay;

import android.view.View;

/**
 * 按 kind 分发列表项点击: kind=0 删除 VideoAlignActivity 的打点, 其他交给 VideoReviewActivity.
 */
public final class ItemClickListener implements View.OnClickListener {

    public final int kind;
    public final androidx.appcompat.app.AppCompatActivity owner;
    public final int index;

    public ItemClickListener(androidx.appcompat.app.AppCompatActivity owner, int index, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                // The cast throws ClassCastException if the owner is not a VideoAlignActivity, so
                // kind must match the owner.
                VideoAlignActivity ctx = (VideoAlignActivity) owner;
                int i = index;
                // Passing an int calls ArrayList.remove by position, so the index-th mark is
                // removed rather than a matching value; the list and buttons are then redrawn.
                ctx.markTimes.remove(i);
                ctx.refreshMarkList();
                ctx.updateButtons();
                break;
            }
            default: {
                VideoReviewActivity ctx = (VideoReviewActivity) owner;
                VideoReviewActivity.onItemClick(index, v, ctx);
                break;
            }
        }
    }
}
