package com.google.android.gms.b;

import android.util.Log;

import java.net.URI;

final class fr extends ft {
    private final gc a;

    // Checks the recorded request; an invalid content type is dropped instead of failing the check.
    @Override
    public final boolean a() {
        // Checks run in this order and stop at the first failure, logging the reason before
        // returning false.
        if (b(a.a)) {
            Log.w("FirebasePerformance", "isEmptyUrl:" + a.a);
            return false;
        }
        URI uri = a(a.a);
        if (uri == null) {
            Log.w("FirebasePerformance", "result URI is null");
            return false;
        }
        String host = uri.getHost();
        // Hosts longer than 255 characters are rejected, as are blank ones.
        if (host == null || b(host) || host.length() > 255) {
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
        if (a.f != null && a.f.intValue() < 0) {
            Log.w("FirebasePerformance", "invalid httpResponseCode:" + a.f);
            return false;
        }
        if (a.c != null && !b(a.c.longValue())) {
            Log.w("FirebasePerformance", "invalid requestPayload:" + a.c);
            return false;
        }
        if (a.d != null && !b(a.d.longValue())) {
            Log.w("FirebasePerformance", "invalid responsePayload:" + a.d);
            return false;
        }
        if (a.i != null && !a(a.i.longValue())) {
            Log.w("FirebasePerformance", "invalid timeToRequestCompletedUs:" + a.i);
            return false;
        }
        if (a.j != null && !a(a.j.longValue())) {
            Log.w("FirebasePerformance", "invalid timeToResponseInitiatedUs:" + a.j);
            return false;
        }
        // Unlike the other two timings, zero is rejected here; only strictly positive values pass.
        if (a.k != null && a.k.longValue() <= 0L) {
            Log.w("FirebasePerformance", "invalid timeToResponseCompletedUs:" + a.k);
            return false;
        }
        // This is the only check that changes the record: the field is cleared and the result
        // stays true.
        if (a.g != null && !c(a.g)) {
            Log.w("FirebasePerformance", "invalid responseContentType:" + a.g);
            a.g = null;
        }
        return true;
    }

        fr(gc networkRequestMetric) {
            this.a = networkRequestMetric;
        }

        private static URI a(String str) {
            URI uri;
            try {
                // A null string gives null; malformed input is logged and also gives null, so
                // callers only test for null.
                uri = str == null ? null : URI.create(str);
            } catch (IllegalArgumentException | IllegalStateException e) {
                Log.w("FirebasePerformance", "getResultUrl throws exception", e);
                uri = null;
            }
            return uri;
        }

        private static boolean a(long j) {
            return j >= 0;
        }

        private static boolean b(long j) {
            return j >= 0;
        }

        private static boolean b(String str) {
            // Null, empty and whitespace-only strings all count as empty.
            return str == null || str.trim().isEmpty();
        }

        // At most 128 characters, printable ASCII only.
        private static boolean c(String str) {
            boolean z = false;
            if (str.length() <= 128) {
                int i = 0;
                while (i < str.length()) {
                    char charAt = str.charAt(i);
                    // Characters 0 to 31 and above 127 fail; 127 itself passes.
                    if (charAt <= 31 || charAt > 127) {
                        return false;
                    }
                    i++;
                }
                return true;
            }
            return z;
        }
    }
