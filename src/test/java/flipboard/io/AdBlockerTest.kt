/*
 * Checks that the ad block list named in the app config loads when `LaunchActivity` comes up
 * against the test server. It then checks host matching and the web view client that uses the
 * list. The test clears the list, launches the activity and polls until a known host is blocked
 * before asserting. The server is stopped in `finally`, even when an assert fails.
 */
package flipboard.io

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import flipboard.TestServer
import flipboard.activities.LaunchActivity
import flipboard.service.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The config that arrives when the app comes up brings the block list for web views. */
@RunWith(RobolectricTestRunner::class)
class AdBlockerTest {

    @Test
    fun blockListFromTheConfigBlocksHostsAndTheirSubdomains() {
        val server = TestServer.start()
        // Empties the list first, so any later block can only come from the config download.
        AdBlocker.loadHostsFromBytes(ByteArray(0))
        try {
            val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
            // Polls up to 100 times with 50 ms sleeps and does not fail on its own; the asserts
            // below catch a list that never arrived.
            repeat(100) { if (!AdBlocker.isHostBlocked("ads.example")) Thread.sleep(50) }
            assertEquals("adblock-hosts.txt", AppSettings.getSettings().AdBlockListUrl)
            assertTrue(AdBlocker.isHostBlocked("ads.example"))
            assertTrue(AdBlocker.isHostBlocked("cdn.static.ads.example"))
            assertFalse(AdBlocker.isHostBlocked("example"))
            assertFalse(AdBlocker.isHostBlocked("ads.example.org"))
            // Suffix matches count only at a dot, so "myads.example" is not a subdomain of
            // ads.example.
            assertFalse(AdBlocker.isHostBlocked("myads.example"))
            // `read()` returning -1 on the first call means the blocked response has an empty
            // body.
            assertEquals(-1, AdBlocker.blockedResponse().data.read())

            val webView = WebView(activity)
            // A stub request built anew per call, a GET with no headers that only differs by URL.
            fun request(url: String) = object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = false
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            // A subdomain request is answered with a response, while the unblocked host at 406
            // gets null.
            assertNotNull(AdBlockingWebViewClient().shouldInterceptRequest(webView, request("https://x.ads.example/a.js")))
            assertNull(AdBlockingWebViewClient().shouldInterceptRequest(webView, request("https://news.example/")))
        } finally {
            server.stop()
        }
    }
}
