package com.google.android.gms.b;

/**
 * A recorded network request, as {@link NetworkRequestMetricValidator} checks it before it is
 * kept: its URL, payload sizes, response code and content type, and three timings in
 * microseconds. Unset values are null.
 */
final class NetworkRequestMetric {
    String url;
    Long requestPayloadBytes;
    Long responsePayloadBytes;
    Integer httpResponseCode;
    /** Cleared by {@link NetworkRequestMetricValidator} when it is not valid. */
    String responseContentType;
    Long timeToRequestCompletedUs;
    Long timeToResponseInitiatedUs;
    Long timeToResponseCompletedUs;
}
