/*
 * Inserts received clip content into a TextView's editable text. The first non-null item replaces
 * the current selection, and each later one is inserted at the selection end after a newline.
 * Items are plain text when flag bit 1 is set and styled text otherwise. Content whose source is 2
 * is returned untouched; any other content is processed and null is returned.
 */
package app.input;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import viewsupport.ContentDetails;
import viewsupport.ContentListener;
import viewsupport.ReceivedContent;

public final class ContentReceiver implements ContentListener {
    @Override // ContentListener
    public final ReceivedContent onReceiveContent(View view, ReceivedContent contentInfo) {
        // Level 3 is Log.DEBUG, so this dump appears only when debug logging is enabled for the
        // tag.
        if (Log.isLoggable("ReceiveContent", 3)) {
            Log.d("ReceiveContent", "onReceive: " + contentInfo);
        }
        ContentDetails details = contentInfo.details;
        if (details.getSource() == 2) {
            return contentInfo;
        }
        final ClipData clip = details.getClip();
        final int flags = details.getFlags();
        final TextView textView = (TextView) view;
        final Editable editable = (Editable) textView.getText();
        final Context context = textView.getContext();
        boolean inserted = false;
        for (int index = 0; index < clip.getItemCount(); index++) {
            CharSequence coerceToText;
            ClipData.Item item = clip.getItemAt(index);
            // Flag bit 1 asks for plain text without spans.
            if ((flags & 1) != 0) {
                coerceToText = item.coerceToText(context);
                // coerceToText can still return spanned text, so it is turned into a String to
                // drop styling.
                if (coerceToText instanceof Spanned) {
                    coerceToText = coerceToText.toString();
                }
            } else {
                coerceToText = item.coerceToStyledText(context);
            }
            // Null items are skipped without setting inserted, so no newline is added for them.
            if (coerceToText != null) {
                if (inserted) {
                    editable.insert(Selection.getSelectionEnd(editable), "\n");
                    editable.insert(Selection.getSelectionEnd(editable), coerceToText);
                } else {
                    int selectionStart = Selection.getSelectionStart(editable);
                    int selectionEnd = Selection.getSelectionEnd(editable);
                    // The selection ends may be reversed or -1, so they are ordered and clamped at
                    // 0: start 7 and end 3 become 3..7, and -1, -1 becomes 0..0.
                    int start = Math.max(0, Math.min(selectionStart, selectionEnd));
                    int end = Math.max(0, Math.max(selectionStart, selectionEnd));
                    Selection.setSelection(editable, end);
                    editable.replace(start, end, coerceToText);
                    inserted = true;
                }
            }
        }
        return null;
    }
}
