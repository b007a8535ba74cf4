/*
 * When a narration clip finishes, clears the owner's current player and event, notifies its
 * listener with null, and then releases the finished MediaPlayer.
 */
package cn.drasano.videooverlay;

import android.media.MediaPlayer;

public final class NarrationCompletionListener implements MediaPlayer.OnCompletionListener {
    public final NarrationPlayer owner;

    public NarrationCompletionListener(NarrationPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        NarrationPlayer owner = this.owner;
        // Owner state is cleared only if this player is still the current one, so a clip that has
        // since been replaced cannot wipe out the state of its successor.
        if (owner.player == mp) {
            owner.player = null;
            owner.currentEvent = null;
            VideoReviewResultCallback listener = owner.listener;
            if (listener != null) {
                listener.onMessage(null);
            }
        }
        // Release is attempted in every case, and any exception it throws is swallowed.
        try {
            mp.release();
        } catch (Throwable ignored) {
        }
    }
}
