package app.widget;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

/** AppCompat text view. */
public class CompatTextView extends AppCompatTextView {
    public CompatTextView(Context context) {
        super(context);
    }
}
