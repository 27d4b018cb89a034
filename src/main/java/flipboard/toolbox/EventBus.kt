package flipboard.toolbox

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.toolbox.events.EventChannel
import rx.Observable

/** The app-wide bus: activity lifecycle events, and whether the app is in the background. */
class EventBus private constructor() {

    /** An event on the bus. */
    open class Event(@JvmField val activity: Activity?) {
        /** An activity of the app was created, started, resumed, paused, stopped or destroyed. */
        class ActivityEvent(activity: Activity, @JvmField val type: Type) : Event(activity)

        enum class Type { CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED }
    }

    private val channel = EventChannel<Event>()

    @Volatile
    private var startedActivities = 0

    fun events(): Observable<Event> = channel.events()

    fun post(event: Event) = channel.emit(event)

    /** Follows [application]'s activities; [onForeground] / [onBackground] run when the app comes and goes. */
    fun register(application: Application, onForeground: () -> Unit, onBackground: () -> Unit) {
        startedActivities = 0
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = post(Event.ActivityEvent(activity, Event.Type.CREATED))
            override fun onActivityStarted(activity: Activity) {
                if (startedActivities++ == 0) onForeground()
                post(Event.ActivityEvent(activity, Event.Type.STARTED))
            }
            override fun onActivityResumed(activity: Activity) = post(Event.ActivityEvent(activity, Event.Type.RESUMED))
            override fun onActivityPaused(activity: Activity) = post(Event.ActivityEvent(activity, Event.Type.PAUSED))
            override fun onActivityStopped(activity: Activity) {
                if (--startedActivities == 0) onBackground()
                post(Event.ActivityEvent(activity, Event.Type.STOPPED))
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) = post(Event.ActivityEvent(activity, Event.Type.DESTROYED))
        })
    }

    companion object {
        @JvmField
        val instance = EventBus()

        /** True while no activity of the app is started. */
        @JvmStatic
        fun isInBackground(): Boolean = instance.startedActivities <= 0
    }
}
