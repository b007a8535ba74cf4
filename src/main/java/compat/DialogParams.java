package compat;

import android.content.DialogInterface;

/** What a {@link DialogBuilder} puts into its dialog. The secondary button is the neutral one. */
public final class DialogParams {
    public CharSequence message;
    public boolean cancelable = true;
    public CharSequence positiveButtonText;
    public DialogInterface.OnClickListener positiveButtonListener;
    public CharSequence secondaryButtonText;
    public DialogInterface.OnClickListener secondaryButtonListener;
}
