package app.view;

import android.view.View;

import androidx.core.view.ViewCompat;

/** View calls of API 21. */
public final class ViewApi21 {
    public static float getElevation(View view) {
        return ViewCompat.getElevation(view);
    }
}
