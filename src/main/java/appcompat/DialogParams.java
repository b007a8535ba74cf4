package appcompat;

import android.content.DialogInterface;

/** What a {@link DialogBuilder} puts into its dialog. */
public final class DialogParams {
    public CharSequence message;
    public boolean cancelable = true;
    public CharSequence positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public CharSequence negativeText;
    public DialogInterface.OnClickListener negativeListener;
}
