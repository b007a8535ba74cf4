/*
 * Wraps a ContentInfoCompat and passes each of the source, clip and flags getters straight to it.
 * It holds no state besides that object.
 */
package viewsupport;

import android.content.ClipData;

import androidx.core.view.ContentInfoCompat;

/** Source, clip and flags of received content. */
public final class ContentDetails {
    public final ContentInfoCompat info;

    public ContentDetails(ContentInfoCompat info) {
        this.info = info;
    }

    public int getSource() {
        return info.getSource();
    }

    public ClipData getClip() {
        return info.getClip();
    }

    public int getFlags() {
        return info.getFlags();
    }
}
