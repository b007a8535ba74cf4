/*
 * Collects a title here and every other setting in params. create then copies them onto a new
 * AlertDialog.Builder in one pass, so changes made to params after create do not reach the dialog
 * it returned.
 */
package appcompat;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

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

    /**
     * Each call builds a new dialog from the current title and params, so one builder can produce
     * several dialogs.
     */
    public AlertDialog create() {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(params.message)
                .setCancelable(params.cancelable)
                .setPositiveButton(params.positiveText, params.positiveListener)
                .setNegativeButton(params.negativeText, params.negativeListener)
                .create();
    }
}
