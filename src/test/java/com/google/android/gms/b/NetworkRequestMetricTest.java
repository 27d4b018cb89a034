/*
 * Tests this package's request-record validator, URL helpers and timer under Robolectric. For each
 * check, a known-good record is rebuilt, changed by one lambda and validated, so each assertFalse
 * pins down a single rule. The content-type test shows that the validator can pass a record while
 * clearing one of its fields in place.
 */
package com.google.android.gms.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

/** The request-record check and the URL helpers of this package. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestMetricTest {

    /**
     * Every field here passes; the port 8443 and the query show that both are allowed in url.
     */
    private static NetworkRequestMetric good() {
        NetworkRequestMetric record = new NetworkRequestMetric();
        record.url = "https://example.com:8443/feed?page=2";
        record.requestPayloadBytes = 120L;
        record.responsePayloadBytes = 4096L;
        record.httpResponseCode = 200;
        record.responseContentType = "application/json";
        record.timeToRequestCompletedUs = 0L;
        record.timeToResponseInitiatedUs = 800L;
        record.timeToResponseCompletedUs = 1500L;
        return record;
    }

    /**
     * Returns the verdict on a fresh good() after one change, so no change leaks into another
     * check.
     */
    private static boolean check(Consumer<NetworkRequestMetric> change) {
        NetworkRequestMetric record = good();
        change.accept(record);
        return new NetworkRequestMetricValidator(record).isValid();
    }

    @Test
    public void eachRuleFailsARecord() {
        assertTrue(check(r -> { }));
        // Request bytes, response code and completion time may each be null; only values that are
        // present are checked.
        assertTrue(check(r -> { r.requestPayloadBytes = null; r.httpResponseCode = null; r.timeToResponseCompletedUs = null; }));
        // Each record below breaks one rule: a blank or null url, a space in the host, no host, a
        // 256-character host, a non-http scheme, user info, port 0, or a negative code, byte count
        // or time. A response completion time of 0 fails, while a request completion time of 0
        // passes.
        assertFalse(check(r -> r.url = " "));
        assertFalse(check(r -> r.url = null));
        assertFalse(check(r -> r.url = "https://exa mple.com/"));
        assertFalse(check(r -> r.url = "https:///path"));
        assertFalse(check(r -> r.url = "https://" + "h".repeat(256) + "/"));
        assertFalse(check(r -> r.url = "ftp://example.com/file"));
        assertFalse(check(r -> r.url = "https://user:pw@example.com/"));
        assertFalse(check(r -> r.url = "https://example.com:0/"));
        assertFalse(check(r -> r.httpResponseCode = -1));
        assertFalse(check(r -> r.requestPayloadBytes = -1L));
        assertFalse(check(r -> r.responsePayloadBytes = -1L));
        assertFalse(check(r -> r.timeToRequestCompletedUs = -1L));
        assertFalse(check(r -> r.timeToResponseInitiatedUs = -1L));
        assertFalse(check(r -> r.timeToResponseCompletedUs = 0L));
    }

    @Test
    public void anInvalidContentTypeIsClearedAndTheRecordPasses() {
        NetworkRequestMetric record = good();
        // A non-ASCII é or a 129-character type is cleared to null and the record still passes.
        // DEL (0x7f) is kept as it is.
        record.responseContentType = "text/html\u00e9";
        assertTrue(new NetworkRequestMetricValidator(record).isValid());
        assertNull(record.responseContentType);
        record.responseContentType = "x".repeat(129);
        assertTrue(new NetworkRequestMetricValidator(record).isValid());
        assertNull(record.responseContentType);
        record.responseContentType = "text/plain\u007f";
        assertTrue(new NetworkRequestMetricValidator(record).isValid());
        assertEquals("text/plain\u007f", record.responseContentType);
    }

    @Test
    public void urlsAreStrippedAndShortened() {
        // stripUrl drops user info, query and fragment and keeps scheme, host and path. A string
        // it can't read as a URL comes back unchanged.
        assertEquals("https://example.com/a/b", URLUtils.stripUrl("https://user:pw@example.com/a/b?token=x#top"));
        assertEquals("https://example.com/a", URLUtils.stripUrl("https://example.com/a"));
        assertEquals("not a url?x", URLUtils.stripUrl("not a url?x"));

        // The prefix is 20 characters, so the slashes fall at index 2000 and at 1500. A long URL
        // is cut to 1500 at the slash, and to 2000 flat when its slash sits at 2000 or it has no
        // path slash.
        String slashAt2000 = "https://example.com/" + "a".repeat(1980) + "/rest";
        assertEquals(2000, URLUtils.truncateUrl(slashAt2000).length());
        String slashAt1500 = "https://example.com/" + "a".repeat(1480) + "/" + "b".repeat(700);
        assertEquals(slashAt1500.substring(0, 1500), URLUtils.truncateUrl(slashAt1500));
        String noSlash = "https://example.com?" + "q".repeat(2100);
        assertEquals(noSlash.substring(0, 2000), URLUtils.truncateUrl(noSlash));
        assertEquals("https://example.com/x", URLUtils.truncateUrl("https://example.com/x"));
    }

    @Test
    public void timerMeasuresForward() throws InterruptedException {
        // Only direction and bounds are checked: 5 ms of sleep gives at least 5000 µs, the reverse
        // duration is negative, and reset restarts the count.
        Timer start = new Timer();
        Thread.sleep(5);
        Timer later = new Timer();
        assertTrue(start.getDurationMicros() >= 5000);
        assertTrue(start.getDurationMicros(later) >= 5000);
        assertTrue(later.getDurationMicros(start) < 0);
        start.reset();
        assertTrue(start.getDurationMicros() < 5000);
    }
}
