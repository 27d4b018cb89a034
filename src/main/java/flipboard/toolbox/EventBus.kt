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
        /** An activity of the app came to the front (it was resumed). */
        class ActivityEvent(activity: Activity) : Event(activity)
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
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {
                if (startedActivities++ == 0) onForeground()
            }
            override fun onActivityResumed(activity: Activity) = post(Event.ActivityEvent(activity))
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                if (--startedActivities == 0) onBackground()
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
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
