/*
 * Treats a narration playback error the same way as a finished clip. It logs the error codes and
 * the file name, clears the owner's state if the failing player is still the current one, notifies
 * the listener with null, and releases the player.
 */
package cn.drasano.videooverlay;

import android.media.MediaPlayer;
import android.util.Log;

public final class NarrationErrorListener implements MediaPlayer.OnErrorListener {
    public final NarrationPlayer owner;
    public final String fileName;

    public NarrationErrorListener(NarrationPlayer owner, String fileName) {
        this.owner = owner;
        this.fileName = fileName;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        NarrationPlayer owner = this.owner;
        Log.e("NarrationPlayer", "audio error what=" + what + " extra=" + extra + " file=" + fileName);
        if (owner.player == mp) {
            owner.player = null;
            owner.currentEvent = null;
            VideoReviewResultCallback listener = owner.listener;
            if (listener != null) {
                listener.onMessage(null);
            }
        }
        try {
            mp.release();
        } catch (Throwable ignored) {
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener for this failure.
        return true;
    }
}
