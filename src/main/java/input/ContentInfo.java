/*
 * Version-independent view of keyboard-committed content: content and link URIs, MIME description,
 * a permission request and the underlying platform object.
 */
package input;

import android.content.ClipDescription;
import android.net.Uri;

public interface ContentInfo {
    Uri getContentUri();

    ClipDescription getDescription();

    Uri getLinkUri();

    void requestPermission();

    Object unwrap();
}
