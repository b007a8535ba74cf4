/*
 * Starts playback as soon as the MediaPlayer finishes preparing; a failure to start is only logged
 * and the player is left unstarted.
 */
package cn.drasano.videooverlay;

import android.media.MediaPlayer;
import android.util.Log;

public final class NarrationPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public final void onPrepared(MediaPlayer mp) {
        try {
            mp.start();
        } catch (Throwable t) {
            Log.e("NarrationPlayer", "start failed", t);
        }
    }
}
