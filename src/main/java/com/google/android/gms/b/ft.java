package com.google.android.gms.b;

abstract class ft {
    /**
     * Implementations return true when the data may be kept.
     */
    public abstract boolean a();
}
