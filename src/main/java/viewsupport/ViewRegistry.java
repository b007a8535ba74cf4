package viewsupport;

import android.view.View;

import java.util.WeakHashMap;

/** Per-view records, dropped with their views. */
public final class ViewRegistry {
    public static final WeakHashMap<View, Object> views = new WeakHashMap<>();
}
