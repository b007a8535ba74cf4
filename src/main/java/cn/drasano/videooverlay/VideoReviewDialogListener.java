/*
 * Forwards the dialog and the clicked button index to the VideoReviewActivity confirm handler when
 * which is 0, and to its cancel handler for any other value.
 */
package cn.drasano.videooverlay;

import android.content.DialogInterface;

public final class VideoReviewDialogListener implements DialogInterface.OnClickListener {
    /**
     * Fixed at construction; this is separate from the clicked button index that onClick receives.
     */
    public final int which;

    public VideoReviewDialogListener(int which) {
        this.which = which;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        switch (which) {
            case 0: {
                VideoReviewActivity.onConfirmClick(dialog, i);
                return;
            }
            default: {
                VideoReviewActivity.onCancelClick(dialog, i);
                return;
            }
        }
    }
}
