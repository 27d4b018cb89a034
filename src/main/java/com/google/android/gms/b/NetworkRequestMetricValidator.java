package com.google.android.gms.b;

import android.util.Log;

import java.net.URI;

final class NetworkRequestMetricValidator extends PerfMetricValidator {
    private final NetworkRequestMetric networkRequestMetric;

    // Checks the recorded request; an invalid content type is dropped instead of failing the check.
    @Override
    public final boolean isValid() {
        // Checks run in this order and stop at the first failure, logging the reason before
        // returning false.
        if (isBlank(networkRequestMetric.url)) {
            Log.w("FirebasePerformance", "isEmptyUrl:" + networkRequestMetric.url);
            return false;
        }
        URI uri = getResultUrl(networkRequestMetric.url);
        if (uri == null) {
            Log.w("FirebasePerformance", "result URI is null");
            return false;
        }
        String host = uri.getHost();
        // Hosts longer than 255 characters are rejected, as are blank ones.
        if (host == null || isBlank(host) || host.length() > 255) {
            Log.w("FirebasePerformance", "invalid Host:" + uri.getHost());
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            Log.w("FirebasePerformance", "invalid Scheme:" + uri.getScheme());
            return false;
        }
        if (uri.getUserInfo() != null) {
            Log.w("FirebasePerformance", "invalid UserInfo:" + uri.getUserInfo());
            return false;
        }
        int port = uri.getPort();
        // getPort returns -1 when no port is given, so only an explicit port of zero or below
        // fails.
        if (port != -1 && port <= 0) {
            Log.w("FirebasePerformance", "invalid Port:" + uri.getPort());
            return false;
        }
        if (networkRequestMetric.httpResponseCode != null && networkRequestMetric.httpResponseCode.intValue() < 0) {
            Log.w("FirebasePerformance", "invalid httpResponseCode:" + networkRequestMetric.httpResponseCode);
            return false;
        }
        if (networkRequestMetric.requestPayloadBytes != null && !isValidPayload(networkRequestMetric.requestPayloadBytes.longValue())) {
            Log.w("FirebasePerformance", "invalid requestPayload:" + networkRequestMetric.requestPayloadBytes);
            return false;
        }
        if (networkRequestMetric.responsePayloadBytes != null && !isValidPayload(networkRequestMetric.responsePayloadBytes.longValue())) {
            Log.w("FirebasePerformance", "invalid responsePayload:" + networkRequestMetric.responsePayloadBytes);
            return false;
        }
        if (networkRequestMetric.timeToRequestCompletedUs != null && !isValidTime(networkRequestMetric.timeToRequestCompletedUs.longValue())) {
            Log.w("FirebasePerformance", "invalid timeToRequestCompletedUs:" + networkRequestMetric.timeToRequestCompletedUs);
            return false;
        }
        if (networkRequestMetric.timeToResponseInitiatedUs != null && !isValidTime(networkRequestMetric.timeToResponseInitiatedUs.longValue())) {
            Log.w("FirebasePerformance", "invalid timeToResponseInitiatedUs:" + networkRequestMetric.timeToResponseInitiatedUs);
            return false;
        }
        // Unlike the other two timings, zero is rejected here; only strictly positive values pass.
        if (networkRequestMetric.timeToResponseCompletedUs != null && networkRequestMetric.timeToResponseCompletedUs.longValue() <= 0L) {
            Log.w("FirebasePerformance", "invalid timeToResponseCompletedUs:" + networkRequestMetric.timeToResponseCompletedUs);
            return false;
        }
        // This is the only check that changes the record: the field is cleared and the result
        // stays true.
        if (networkRequestMetric.responseContentType != null && !isValidContentType(networkRequestMetric.responseContentType)) {
            Log.w("FirebasePerformance", "invalid responseContentType:" + networkRequestMetric.responseContentType);
            networkRequestMetric.responseContentType = null;
        }
        return true;
    }

        NetworkRequestMetricValidator(NetworkRequestMetric networkRequestMetric) {
            this.networkRequestMetric = networkRequestMetric;
        }

        private static URI getResultUrl(String url) {
            URI uri;
            try {
                // A null string gives null; malformed input is logged and also gives null, so
                // callers only test for null.
                uri = url == null ? null : URI.create(url);
            } catch (IllegalArgumentException | IllegalStateException e) {
                Log.w("FirebasePerformance", "getResultUrl throws exception", e);
                uri = null;
            }
            return uri;
        }

        private static boolean isValidTime(long value) {
            return value >= 0;
        }

        private static boolean isValidPayload(long value) {
            return value >= 0;
        }

        private static boolean isBlank(String str) {
            // Null, empty and whitespace-only strings all count as empty.
            return str == null || str.trim().isEmpty();
        }

        // At most 128 characters, printable ASCII only.
        private static boolean isValidContentType(String contentType) {
            if (contentType.length() <= 128) {
                int i = 0;
                while (i < contentType.length()) {
                    char ch = contentType.charAt(i);
                    // Characters 0 to 31 and above 127 fail; 127 itself passes.
                    if (ch <= 31 || ch > 127) {
                        return false;
                    }
                    i++;
                }
                return true;
            }
            return false;
        }
    }
