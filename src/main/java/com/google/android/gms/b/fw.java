package com.google.android.gms.b;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

public final class fw implements Parcelable {
    public static final Creator<fw> CREATOR = new Creator() {
        public final Object[] newArray(int i) {
            return new fw[i];
        }

        public final Object createFromParcel(Parcel parcel) {
            return new fw(parcel, (byte) 0);
        }
    };
    public long a;
    private long b;

    public fw() {
        // a keeps wall-clock microseconds; b keeps the nanoTime reading used for durations.
        this.a = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
        this.b = System.nanoTime();
    }

    fw(Parcel parcel, byte b) {
        this(parcel);
    }

    private fw(Parcel parcel) {
        this.a = parcel.readLong();
        this.b = parcel.readLong();
    }

    public final long a(fw timePoint) {
        // Microseconds from this point to timePoint; negative if timePoint is earlier.
        return TimeUnit.NANOSECONDS.toMicros(timePoint.b - this.b);
    }

    public final void a() {
        this.a = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
        this.b = System.nanoTime();
    }

    public final long b() {
        // Microseconds elapsed since construction or the last reset.
        return TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - this.b);
    }

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel parcel, int i) {
        // Order must match the reading constructor: a first, then b.
        parcel.writeLong(this.a);
        parcel.writeLong(this.b);
    }
}
