/*
 * Declares one abstract boolean check, isValid, which only subclasses in this package can
 * implement.
 */
package com.google.android.gms.b;

abstract class PerfMetricValidator {
    public abstract boolean isValid();
}
