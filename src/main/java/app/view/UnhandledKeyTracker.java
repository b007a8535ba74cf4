package app.view;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Per-view record of unhandled-key dispatch before API 28: the views with listeners, the view
 * captured for each key code and the last event looked at.
 */
public final class UnhandledKeyTracker {
    public static final ArrayList<WeakReference<View>> listenerViews = new ArrayList<>();
    public WeakHashMap<View, Boolean> capturedViews;
    public SparseArray<WeakReference<View>> capturedKeys;
    public WeakReference<KeyEvent> lastDispatchedEvent;
}
