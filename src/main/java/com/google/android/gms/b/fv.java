/*
 * Declares an empty final class with no fields or methods, so nothing can extend it.
 */
package com.google.android.gms.b;

public final class fv {
}
