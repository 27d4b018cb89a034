package com.google.android.gms.b;

/**
 * A recorded network request, as {@link fr} checks it before it is kept: its URL, payload sizes,
 * response code and content type, and three timings in microseconds. Unset values are null.
 */
final class gc {
    /** The request's URL. */
    String a;
    /** Request payload size in bytes. */
    Long c;
    /** Response payload size in bytes. */
    Long d;
    /** HTTP response code. */
    Integer f;
    /** Response content type; cleared by {@link fr} when it is not valid. */
    String g;
    /** Time to request completed. */
    Long i;
    /** Time to response initiated. */
    Long j;
    /** Time to response completed. */
    Long k;
}
