/*
 * An ArrayAdapter whose behaviour depends on which constructor built it. The List constructor sets
 * mode 0, which restyles the text views in both the collapsed and dropdown rows. The array
 * constructor with a text view id sets mode 1, which reports each position as a stable item id.
 * Every override checks mode and otherwise defers to ArrayAdapter.
 */
package cn.drasano.videooverlay;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// 单一类承载 2 个 ArrayAdapter 子类：
//   0 = 深底白字下拉 adapter（getView/getDropDownView 设色 + 12sp）
//   1 = 稳定 id 下拉 adapter（hasStableIds + getItemId=position）
public final class StyledArrayAdapter extends ArrayAdapter {

    /**
     * Set only by the constructors, so an adapter keeps one mode for its whole life.
     */
    public final int mode;

    public StyledArrayAdapter(Context ctx, int layout, List items) {
        super(ctx, layout, items);
        this.mode = 0;
    }

    public StyledArrayAdapter(Context ctx, int layout, int textViewId, Object[] items) {
        super(ctx, layout, textViewId, items);
        this.mode = 1;
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
        switch (mode) {
        case 0: {
            // Force white text on the collapsed Spinner view.
            android.view.View v = super.getView(position, convertView, parent);
            // Styling applies only when the row view itself is a TextView; other layouts are
            // returned unchanged.
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextColor(0xFFFFFFFF);
                // The single-argument setTextSize uses sp units.
                tv.setTextSize(12);
            }
            return v;
        }
        default:
            return super.getView(position, convertView, parent);
        }
    }

    @Override
    public android.view.View getDropDownView(int position, android.view.View convertView, ViewGroup parent) {
        switch (mode) {
        case 0: {
            // White text, dark background and compact padding/size on each dropdown row.
            android.view.View v = super.getDropDownView(position, convertView, parent);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextColor(0xFFFFFFFF);
                tv.setBackgroundColor(0xFF1A1F2E);
                tv.setTextSize(12);
                // setPadding takes raw pixels, so this padding does not scale with screen density.
                int pad = 24;
                int padV = 14;
                tv.setPadding(pad, padV, pad, padV);
            }
            return v;
        }
        default:
            return super.getDropDownView(position, convertView, parent);
        }
    }

    @Override
    public long getItemId(int position) {
        switch (mode) {
        case 1:
            // The position serves as the id, which matches hasStableIds returning true; ids follow
            // positions, not items.
            return position;
        default: {
            return super.getItemId(position);
        }
        }
    }

    @Override
    public boolean hasStableIds() {
        switch (mode) {
        case 1:
            return true;
        default:
            return super.hasStableIds();
        }
    }
}
