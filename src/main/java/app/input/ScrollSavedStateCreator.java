/*
 * Rebuilds ScrollSavedState objects from a parcel, and makes typed arrays of them, for Android's
 * Parcelable machinery.
 */
package app.input;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable creator of {@link ScrollSavedState}. */
public final class ScrollSavedStateCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return new ScrollSavedState(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return new ScrollSavedState[size];
    }
}
