package callback;

import android.os.Handler;
import android.os.Message;

import contract.MainHandlerHolder;

/** Main-thread handler callback of a {@link MainHandlerHolder}; it takes no message itself. */
public final class MainHandlerCallback implements Handler.Callback {
    public final MainHandlerHolder holder;

    public MainHandlerCallback(MainHandlerHolder holder) {
        this.holder = holder;
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }
}
