/*
 * Saved view state that carries one int scroll position alongside the parent state. writeToParcel
 * and the Parcel constructor must handle the fields in the same order. CREATOR is the static field
 * Android uses to rebuild the object.
 */
package app.input;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public final class ScrollSavedState extends View.BaseSavedState {
    public static final Parcelable.Creator<ScrollSavedState> CREATOR;
    public int scrollPosition;

    static {
        CREATOR = new ScrollSavedStateCreator();
    }

    @Override
    public final String toString() {
        return "HorizontalScrollView.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " scrollPosition=" + this.scrollPosition + "}";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.scrollPosition);
    }

    public ScrollSavedState(Parcel parcel) {
        super(parcel);
        this.scrollPosition = parcel.readInt();
    }

    /**
     * Used when saving; scrollPosition stays 0 until the caller sets it.
     */
    public ScrollSavedState(Parcelable parcelable) {
        super(parcelable);
    }
}
