package com.google.android.gms.b;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

public final class Timer implements Parcelable {
    public static final Creator<Timer> CREATOR = new Creator() {
        public final Object[] newArray(int i) {
            return new Timer[i];
        }

        public final Object createFromParcel(Parcel parcel) {
            return new Timer(parcel, (byte) 0);
        }
    };
    public long timeInMicros;
    private long highResTime;

    public Timer() {
        // timeInMicros keeps wall-clock microseconds; highResTime keeps the nanoTime reading used for
        // durations.
        this.timeInMicros = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
        this.highResTime = System.nanoTime();
    }

    Timer(Parcel parcel, byte b) {
        this(parcel);
    }

    private Timer(Parcel parcel) {
        this.timeInMicros = parcel.readLong();
        this.highResTime = parcel.readLong();
    }

    public final long getDurationMicros(Timer timePoint) {
        // Microseconds from this point to timePoint; negative if timePoint is earlier.
        return TimeUnit.NANOSECONDS.toMicros(timePoint.highResTime - this.highResTime);
    }

    public final void reset() {
        this.timeInMicros = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
        this.highResTime = System.nanoTime();
    }

    public final long getDurationMicros() {
        // Microseconds elapsed since construction or the last reset.
        return TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - this.highResTime);
    }

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel parcel, int i) {
        // Order must match the reading constructor: timeInMicros first, then highResTime.
        parcel.writeLong(this.timeInMicros);
        parcel.writeLong(this.highResTime);
    }
}
