package app.widget;

import androidx.appcompat.widget.ResourceManagerInternal;

/** AppCompat's drawable loader. */
public final class ResourceManager {
    public static ResourceManagerInternal get() {
        return ResourceManagerInternal.get();
    }
}
