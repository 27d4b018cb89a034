package flipboard.usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Builds the usage events of the app's screens with their common data. */
object UsageTracker {
    /** An event about [item] in [section]: the section, item, its type, url and [service]. */
    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem?, service: String?): UsageEvent {
        val event = UsageEvent.create(action, category)
        if (section != null) event.set(UsageEvent.CommonEventData.section_id, section.meta.remoteid)
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_id, item.id)
            event.set(UsageEvent.CommonEventData.item_type, item.type)
            event.set(UsageEvent.CommonEventData.url, item.primaryItem.sourceURL)
        }
        if (service != null) event.set(UsageEvent.CommonEventData.partner_id, service)
        return event
    }

    /** A general event with its target. */
    @JvmStatic
    fun trackEvent(action: UsageEvent.EventAction, targetId: String) {
        UsageEvent.create(action, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.target_id, targetId).submit()
    }
}
