/*
 * Wraps the given ContentInfoCompat in a ContentDetails when built. toString gives the wrapped
 * info's own text.
 */
package viewsupport;

import androidx.core.view.ContentInfoCompat;

/** Content a view receives, as androidx's ContentInfoCompat. */
public final class ReceivedContent {
    public final ContentDetails details;

    public ReceivedContent(ContentInfoCompat info) {
        this.details = new ContentDetails(info);
    }

    @Override
    public String toString() {
        return details.info.toString();
    }
}
