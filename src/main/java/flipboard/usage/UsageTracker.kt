package flipboard.usage

import flipboard.toolbox.usage.UsageEvent

/** Usage events of the app's prompts. */
object UsageTracker {

    /** A prompt was shown. */
    @JvmStatic
    fun trackEvent(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, method)
            .submit()
    }

    /** The user acted on a prompt. */
    @JvmStatic
    fun trackAction(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.success, 1)
            .submit()
    }
}
