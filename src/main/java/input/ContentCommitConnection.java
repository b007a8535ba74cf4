/*
 * Wraps an InputConnection so that content committed by a keyboard is offered to the callback
 * first. When the callback does not accept it, the call falls through to the wrapped connection.
 */
package input;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import cn.drasano.videooverlay.CallbackTarget;

import compat.CommitRequest;

public final class ContentCommitConnection extends InputConnectionWrapper {
    public final CallbackTarget callback;

    public ContentCommitConnection(InputConnection inputConnection, CallbackTarget callback) {
        super(inputConnection, false);
        this.callback = callback;
    }

    @Override
    public final boolean commitContent(InputContentInfo contentInfo, int flags, Bundle opts) {
        // On API 25 and up, non-null content is wrapped in a CommitRequest. Below that, or when
        // the info is null, the callback receives null with the original flags and options.
        CommitRequest commitRequest = contentInfo != null && Build.VERSION.SDK_INT >= 25 ? new CommitRequest(23, new InputContentInfoImpl(contentInfo)) : null;
        if (this.callback.commitContent(commitRequest, flags, opts)) {
            return true;
        }
        return super.commitContent(contentInfo, flags, opts);
    }
}
