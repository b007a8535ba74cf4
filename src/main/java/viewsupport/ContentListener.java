package viewsupport;

import android.view.View;

/** Receives content (paste, drag and drop, input method) for a view; returns what it leaves. */
public interface ContentListener {
    ReceivedContent onReceiveContent(View view, ReceivedContent content);
}
