package flipboard.io

import flipboard.TestServer
import flipboard.activities.LaunchActivity
import flipboard.service.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        AdBlocker.loadHostsFromBytes(ByteArray(0))
        try {
            Robolectric.buildActivity(LaunchActivity::class.java).setup()
            repeat(100) { if (!AdBlocker.isHostBlocked("ads.example")) Thread.sleep(50) }
            assertEquals("adblock-hosts.txt", AppSettings.getSettings().AdBlockListUrl)
            assertTrue(AdBlocker.isHostBlocked("ads.example"))
            assertTrue(AdBlocker.isHostBlocked("cdn.static.ads.example"))
            assertFalse(AdBlocker.isHostBlocked("example"))
            assertFalse(AdBlocker.isHostBlocked("ads.example.org"))
            assertFalse(AdBlocker.isHostBlocked("myads.example"))
            assertEquals(-1, AdBlocker.blockedResponse().data.read())
        } finally {
            server.stop()
        }
    }
}
