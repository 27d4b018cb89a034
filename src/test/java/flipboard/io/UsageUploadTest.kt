package flipboard.io

import flipboard.TestServer
import flipboard.app.AppInfo
import flipboard.server.ApiServer
import flipboard.server.UsageEndpoints
import flipboard.toolbox.usage.UsageEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Usage events batched and uploaded by the app's usage manager, or cached while offline. */
@RunWith(RobolectricTestRunner::class)
class UsageUploadTest {
    private lateinit var server: ApiServer
    private val cache = File(AppInfo.getInstance().filesDir, "usage-events.json")

    @Before
    fun setUp() {
        server = TestServer.start()
        NetworkManager.updateConnectionState(true, false, true)
    }

    @After
    fun tearDown() {
        NetworkManager.updateConnectionState(true, false, true)
        waitFor { NetworkManager.requestCount.get() == 0 } // the last upload has its answer
        server.stop()
    }

    private fun waitFor(condition: () -> Boolean): Boolean {
        repeat(100) { if (condition()) return true; Thread.sleep(50) }
        return condition()
    }

    private fun actions() = UsageEndpoints.batches(server).map { batch -> batch.map { it.asJsonObject["event_action"].asString } }

    @Test
    fun eventsGoToTheServerInOneBatch() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, "one").submit()
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general).submit()
        // an earlier test's enter and exit may arrive as a batch of their own
        assertTrue(waitFor { UsageEndpoints.batches(server).any { it.size() == 2 && it[1].asJsonObject["event_action"].asString == "exit" &&
                it[0].asJsonObject["event_data"].asJsonObject["type"]?.asString == "one" } })
    }

    @Test
    fun offlineBatchesAreCachedAndSentWhenTheNetworkReturns() {
        NetworkManager.updateConnectionState(false, false, false)
        UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section).submit()
        assertTrue(waitFor { cache.exists() })
        UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section).submit()
        assertTrue(waitFor { cache.readLines().size == 2 })
        assertTrue(actions().none { "subscribe" in it })

        NetworkManager.updateConnectionState(true, false, true)
        // the cache goes as one batch
        assertTrue(waitFor { listOf("subscribe", "unsubscribe") in actions() })
        assertFalse(cache.exists())
    }

    @Test
    fun aFailedUploadIsCached() {
        server.stop()
        UsageEvent.create(UsageEvent.EventAction.favorite, UsageEvent.EventCategory.section).submit()
        assertTrue(waitFor { cache.exists() })
        server = TestServer.start()
        NetworkManager.updateConnectionState(true, false, false)
        assertTrue(waitFor { listOf("favorite") in actions() })
    }
}
