/*
 * Collects a title and a DialogParams, then create builds a new AppDialog from them. setTitle
 * returns the builder so it can be chained before create.
 */
package compat;

import android.content.Context;
import android.content.DialogInterface;

/** Builds an AppCompat alert dialog from a title and the fields of {@link #params}. */
public final class DialogBuilder {
    public final Context context;
    public final DialogParams params = new DialogParams();
    public CharSequence title;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public DialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public AppDialog create() {
        AppDialog dialog = new AppDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(params.message);
        dialog.setCancelable(params.cancelable);
        // A button is added only when its text is non-null. The secondary text becomes the neutral
        // button, not the negative one.
        if (params.positiveButtonText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, params.positiveButtonText, params.positiveButtonListener);
        }
        if (params.secondaryButtonText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, params.secondaryButtonText, params.secondaryButtonListener);
        }
        return dialog;
    }
}
