/*
 * Forwards each ContentInfo call to a platform InputContentInfo. The Object constructor casts its
 * argument, so anything else throws ClassCastException. unwrap returns that same instance, so
 * callers can reach the framework type.
 */
package input;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoImpl implements ContentInfo {
    public final InputContentInfo contentInfo;

    public InputContentInfoImpl(Object obj) {
        this.contentInfo = (InputContentInfo) obj;
    }

    /**
     * Builds a new platform InputContentInfo from a content URI, description and link URI. That
     * class exists only from API 25.
     */
    public InputContentInfoImpl(Uri uri, ClipDescription clipDescription, Uri uri2) {
        this.contentInfo = new InputContentInfo(uri, clipDescription, uri2);
    }

    @Override
    public final Uri getContentUri() {
        return this.contentInfo.getContentUri();
    }

    @Override
    public final void requestPermission() {
        this.contentInfo.requestPermission();
    }

    @Override
    public final Uri getLinkUri() {
        return this.contentInfo.getLinkUri();
    }

    @Override
    public final Object unwrap() {
        return this.contentInfo;
    }

    @Override
    public final ClipDescription getDescription() {
        return this.contentInfo.getDescription();
    }
}
