package flipboard.usage

import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Builds and sends the app's usage events. */
object UsageTracker {
    @JvmStatic
    fun createEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?): UsageEvent =
        UsageEvent.create(action, category).set(UsageEvent.CommonEventData.section_id, section?.meta?.remoteid)

    /** Logs that a pagebox of [type] and [name] in the section showed [count] entries. */
    @JvmStatic
    fun logPageboxEvent(sectionRemoteId: String?, type: String, name: String, count: Int) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, sectionRemoteId)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.target_id, name)
            .set(UsageEvent.CommonEventData.number_items, count)
            .submit()
    }
}
