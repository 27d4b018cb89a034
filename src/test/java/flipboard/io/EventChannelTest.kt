/*
 * Plain JUnit checks, with no Robolectric, of `EventChannel` and the tag-filtered `MessageBus`.
 * The asserts follow the emits directly, so delivery to subscribers happens during `emit` and
 * `post`, in posting order.
 */
package flipboard.io

import flipboard.toolbox.events.EventChannel
import flipboard.toolbox.events.MessageBus
import org.junit.Assert.assertEquals
import org.junit.Test

/** The app's event channels. */
class EventChannelTest {
    enum class Kind { ADDED, REMOVED, MOVED }

    /**
     * The `Kind` passed to `Message` is the tag that `eventsFor` filters on.
     */
    class Change(kind: Kind, val id: String) : MessageBus.Message<Kind>(kind)

    @Test
    fun emittedEventsReachSubscribersAndTagsFilter() {
        val channel = EventChannel<String>()
        val heard = mutableListOf<String>()
        channel.events().subscribe { heard += it }
        channel.emit("a")
        channel.emit("b")
        assertEquals(listOf("a", "b"), heard)

        val bus = MessageBus<Change, Kind>()
        val all = mutableListOf<String>()
        val addedOrMoved = mutableListOf<String>()
        val none = mutableListOf<String>()
        bus.events().subscribe { all += it.id }
        bus.eventsFor(Kind.ADDED, Kind.MOVED).subscribe { addedOrMoved += it.id }
        /**
         * With no tags given, the subscriber receives nothing.
         */
        bus.eventsFor().subscribe { none += it.id }
        bus.post(Change(Kind.ADDED, "1"))
        bus.post(Change(Kind.REMOVED, "2"))
        bus.post(Change(Kind.MOVED, "3"))
        /**
         * `events()` ignores tags and gets every post.
         */
        assertEquals(listOf("1", "2", "3"), all)
        assertEquals(listOf("1", "3"), addedOrMoved)
        assertEquals(emptyList<String>(), none)
    }
}
