package flipboard.usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Builds and submits the app's usage events; counts the API calls made. */
object UsageTracker {

    /** How many calls went to each API path. */
    @JvmField
    val networkUrlCounts = ConcurrentHashMap<String, AtomicInteger>()

    /** An event about [section]. */
    @JvmStatic
    fun createEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?): UsageEvent {
        val event = UsageEvent.create(action, category)
        if (section != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.meta.remoteid)
        }
        return event
    }

    /** An event about [item] of [section], saved to [service] when given. */
    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem?, service: String?): UsageEvent {
        val event = createEvent(category, action, section)
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_id, item.id)
            event.set(UsageEvent.CommonEventData.item_type, item.type)
        }
        if (service != null) {
            event.set(UsageEvent.CommonEventData.partner_id, service)
        }
        return event
    }

    @JvmStatic
    fun trackEvent(action: UsageEvent.EventAction, type: String) {
        UsageEvent.create(action, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, type).submit()
    }

    /** A prompt of [type] was shown to a user of kind [method]. */
    @JvmStatic
    fun trackEvent(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, type).set(UsageEvent.CommonEventData.method, method).submit()
    }

    /** The user went on from a prompt of [type]. */
    @JvmStatic
    fun trackAction(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, type).set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.success, 1).submit()
    }

    /** A pagebox of [pageboxType] shown as [displayStyle] in section [sectionId] with [count] items. */
    @JvmStatic
    fun logPageboxEvent(sectionId: String?, displayStyle: String, pageboxType: String, count: Int) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.display_style, displayStyle)
                .set(UsageEvent.CommonEventData.type, pageboxType)
                .set(UsageEvent.CommonEventData.number_items, count).submit()
    }

    fun trackNetworkUrl(url: String) {
        val path = url.substringBefore('?').substringAfter("://").substringAfter('/', "")
        networkUrlCounts.getOrPut("/$path") { AtomicInteger() }.incrementAndGet()
    }
}
