package cn.drasano.videooverlay;

import android.content.ClipData;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;

import compat.CommitRequest;

/**
 * Callback holder: target is the object the callback reports to (for map tiles, the MapView
 * that BackgroundTask hands the loaded tile back to; for committed input content, the View that
 * receives it).
 */
public final class CallbackTarget {
    public final Object target;

    public CallbackTarget(Object target) {
        this.target = target;
    }

    /**
     * Input-method content commit: hands the content to the view target as receive-content, asking
     * for the read permission first when flags bit 1 is set. True when the view took it.
     */
    public boolean commitContent(CommitRequest request, int flags, Bundle opts) {
        if (request == null) return false;
        if ((flags & 1) != 0) {
            try {
                request.info.requestPermission();
            } catch (Exception e) {
                return false;
            }
        }
        ClipData clip = new ClipData(request.info.getDescription(), new ClipData.Item(request.info.getContentUri()));
        ContentInfoCompat payload = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
                .setLinkUri(request.info.getLinkUri()).setExtras(opts).build();
        return ViewCompat.performReceiveContent((View) target, payload) == null;
    }
}
