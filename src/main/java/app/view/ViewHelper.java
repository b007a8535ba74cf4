package app.view;

import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.KeyEventDispatcher;

import java.util.WeakHashMap;

/** View key dispatch helpers. */
public final class ViewHelper {
    /** Property animators by view. */
    public static final WeakHashMap<View, Object> viewMap = new WeakHashMap<>();

    public static boolean dispatchUnhandledKeyEventBefore(View root, KeyEvent event) {
        return KeyEventDispatcher.dispatchBeforeHierarchy(root, event);
    }
}
