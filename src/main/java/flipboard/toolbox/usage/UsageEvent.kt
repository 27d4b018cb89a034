package flipboard.toolbox.usage

/** One usage event: an action in a category with its data, sent to the usage server. */
class UsageEvent {

    enum class EventAction { edit, enter, exit, favorite, moat_kill, read_later, report, save_image, show_less, subscribe, tap_item_overflow, tap_report, tap_show_less, tap_view_on_web, toggle_on, unfavorite, unsubscribe, unwanted }

    enum class EventCategory { alert, firstlaunch, general, item, magazine, push_message, section }

    enum class CommonEventData { ad_id, ad_type, display_style, item_id, item_type, method, nav_from, number_items, partner_id, referring_section_id, section_id, success, target_id, time_spent, type, url, view_count }

    enum class MethodEventData { anonymous_user, cover, existing_user, long_press, new_user, overflow_menu, personalize, unknown }

    enum class EventDataType { create_account, no_network, personalize, user_cancelled, user_cancelled_smartlock }

    enum class ProductType { flipboard }

    var event_action: String? = null
    var event_category: String? = null
    var event_time: Long = 0
    var event_data: MutableMap<String, Any?> = LinkedHashMap()

    /** Sets one datum of the event; returns the event for chaining. */
    operator fun set(key: CommonEventData, value: Any?): UsageEvent {
        event_data[key.name] = value?.let { if (it is Enum<*>) it.name else it }
        return this
    }

    fun submit() {
        submitter?.invoke(this)
    }

    companion object {
        /** Where submitted events go: the app's usage manager, set at start. */
        @JvmStatic
        var submitter: ((UsageEvent) -> Unit)? = null

        @JvmStatic
        fun create(action: EventAction, category: EventCategory): UsageEvent = UsageEvent().apply {
            event_action = action.name
            event_category = category.name
            event_time = System.currentTimeMillis()
        }

        @JvmStatic
        fun recycle(events: List<UsageEvent>) {
            events.forEach { it.event_data.clear() }
        }
    }
}
