/*
 * Abstract mapping of an input to an Intent and of a result code plus Intent back to a value;
 * createOptions defaults to null.
 */
package contract;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityContract {

    public abstract Intent createIntent(Context context, Object input);

    public MainHandlerHolder createOptions(Context context, Object input) {
        return null;
    }

    public abstract Object parseResult(int resultCode, Intent intent);
}
