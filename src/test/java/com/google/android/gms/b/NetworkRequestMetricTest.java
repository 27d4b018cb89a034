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

    private static gc good() {
        gc record = new gc();
        record.a = "https://example.com:8443/feed?page=2";
        record.c = 120L;
        record.d = 4096L;
        record.f = 200;
        record.g = "application/json";
        record.i = 0L;
        record.j = 800L;
        record.k = 1500L;
        return record;
    }

    private static boolean check(Consumer<gc> change) {
        gc record = good();
        change.accept(record);
        return new fr(record).a();
    }

    @Test
    public void eachRuleFailsARecord() {
        assertTrue(check(r -> { }));
        assertTrue(check(r -> { r.c = null; r.f = null; r.k = null; }));
        assertFalse(check(r -> r.a = " "));
        assertFalse(check(r -> r.a = null));
        assertFalse(check(r -> r.a = "https://exa mple.com/"));
        assertFalse(check(r -> r.a = "https:///path"));
        assertFalse(check(r -> r.a = "https://" + "h".repeat(256) + "/"));
        assertFalse(check(r -> r.a = "ftp://example.com/file"));
        assertFalse(check(r -> r.a = "https://user:pw@example.com/"));
        assertFalse(check(r -> r.a = "https://example.com:0/"));
        assertFalse(check(r -> r.f = -1));
        assertFalse(check(r -> r.c = -1L));
        assertFalse(check(r -> r.d = -1L));
        assertFalse(check(r -> r.i = -1L));
        assertFalse(check(r -> r.j = -1L));
        assertFalse(check(r -> r.k = 0L));
    }

    @Test
    public void anInvalidContentTypeIsClearedAndTheRecordPasses() {
        gc record = good();
        record.g = "text/html\u00e9";
        assertTrue(new fr(record).a());
        assertNull(record.g);
        record.g = "x".repeat(129);
        assertTrue(new fr(record).a());
        assertNull(record.g);
        record.g = "text/plain\u007f";
        assertTrue(new fr(record).a());
        assertEquals("text/plain\u007f", record.g);
    }

    @Test
    public void urlsAreStrippedAndShortened() {
        assertEquals("https://example.com/a/b", fy.a("https://user:pw@example.com/a/b?token=x#top"));
        assertEquals("https://example.com/a", fy.a("https://example.com/a"));
        assertEquals("not a url?x", fy.a("not a url?x"));

        String slashAt2000 = "https://example.com/" + "a".repeat(1980) + "/rest";
        assertEquals(2000, fy.b(slashAt2000).length());
        String slashAt1500 = "https://example.com/" + "a".repeat(1480) + "/" + "b".repeat(700);
        assertEquals(slashAt1500.substring(0, 1500), fy.b(slashAt1500));
        String noSlash = "https://example.com?" + "q".repeat(2100);
        assertEquals(noSlash.substring(0, 2000), fy.b(noSlash));
        assertEquals("https://example.com/x", fy.b("https://example.com/x"));
    }

    @Test
    public void timerMeasuresForward() throws InterruptedException {
        fw start = new fw();
        Thread.sleep(5);
        fw later = new fw();
        assertTrue(start.b() >= 5000);
        assertTrue(start.a(later) >= 5000);
        assertTrue(later.a(start) < 0);
        start.a();
        assertTrue(start.b() < 5000);
    }
}
