package compat;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/** AppCompat alert dialog made by {@link DialogBuilder}. */
public class AppDialog extends AlertDialog {
    public AppDialog(Context context) {
        super(context);
    }
}
