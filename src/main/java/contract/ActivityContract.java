package contract;

import android.content.Intent;

import androidx.fragment.app.h0_2;

public abstract class ActivityContract {

    public abstract Intent createIntent(h0_2 activity, Object input);

    /**
     * The default returns null; subclasses override it to supply options.
     */
    public MainHandlerHolder createOptions(h0_2 activity, Object input) {
        return null;
    }

    public abstract Object parseResult(int resultCode, Intent intent);
}
