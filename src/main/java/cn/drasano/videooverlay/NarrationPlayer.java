/*
 * Owns at most one MediaPlayer for narration along with the played flags of the loaded
 * NarrationData. Replacing the narration, seeking and stopping all go through stop, which releases
 * the current player and sends the listener a null message.
 */
package cn.drasano.videooverlay;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Holds the narration data together with its MediaPlayer, current event, volume and
 * status callback.
 */
public final class NarrationPlayer {

    public NarrationData narration;

    public MediaPlayer player;
    public NarrationData.Event currentEvent;
    public VideoReviewResultCallback listener;
    public float volume = 1f;

    public final void setNarration(NarrationData narration) {
        // Stopping first ensures a player from the previous narration does not keep running after
        // the data is swapped.
        stop();
        this.narration = narration;
        if (narration != null) narration.resetPlayed();
        Log.i("NarrationPlayer", "setNarration: " + (narration != null ? narration.size() + " events" : "null"));
    }

    public final void setVolume(float volume) {
        // Clamped to 0..1, e.g. 1.4 becomes 1 and -0.2 becomes 0.
        this.volume = Math.max(0f, Math.min(1f, volume));
        MediaPlayer p = this.player;
        if (p != null) {
            // Errors from a player in a bad state are ignored; the stored volume changes anyway.
            try { p.setVolume(this.volume, this.volume); } catch (Throwable ignored) {}
        }
    }

    /** Stops playback and marks as played those events before the seek point. */
    public final void syncTo(double tSec) {
        if (narration == null) return;
        stop();
        for (NarrationData.Event e : narration.events) {
            // Only events strictly before tSec count as played, so an event at exactly tSec is
            // left unplayed.
            e.played = e.tV < tSec;
        }
        Log.i("NarrationPlayer", "resetForSeek tSec=" + tSec);
    }


    public final void stop() {
        MediaPlayer p = player;
        // The fields are cleared before the old player is touched, so they never point at a
        // released player, even if stop or release throws.
        player = null;
        currentEvent = null;
        if (p != null) {
            try { p.stop(); } catch (Throwable ignored) {}
            try { p.release(); } catch (Throwable ignored) {}
        }
        VideoReviewResultCallback l = listener;
        if (l != null) {
            // The null message is sent on every stop, including when no player was active.
            l.onMessage(null);
        }
    }
}
