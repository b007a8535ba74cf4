package android.support.v4.media;

import android.os.Parcel;
import android.os.Parcelable;

import app.input.ScrollSavedState;

/** Parcelable creator chosen by kind: 21 makes {@link ScrollSavedState}. */
public final class a_2 implements Parcelable.Creator {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        switch (kind) {
            case 21:
                return new ScrollSavedState(parcel);
            default:
                throw new IllegalStateException("unknown parcelable kind " + kind);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 21:
                return new ScrollSavedState[size];
            default:
                throw new IllegalStateException("unknown parcelable kind " + kind);
        }
    }
}
