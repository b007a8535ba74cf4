package input;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.media3.common.p_2;

import compat.CommitRequest;

public final class ContentCommitConnection extends InputConnectionWrapper {
    public final p_2 callback;

    public ContentCommitConnection(InputConnection inputConnection, p_2 callback) {
        super(inputConnection, false);
        this.callback = callback;
    }

    @Override
    public final boolean commitContent(InputContentInfo contentInfo, int flags, Bundle opts) {
        CommitRequest commitRequest = contentInfo != null && Build.VERSION.SDK_INT >= 25 ? new CommitRequest(23, new InputContentInfoImpl(contentInfo)) : null;
        if (this.callback.a(commitRequest, flags, opts)) {
            return true;
        }
        return super.commitContent(contentInfo, flags, opts);
    }
}
