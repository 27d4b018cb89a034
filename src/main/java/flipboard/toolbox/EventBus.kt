package flipboard.toolbox

import android.app.Activity
import rx.Observable
import rx.subjects.PublishSubject

/** App-wide events: an activity shown, ... */
class EventBus {

    open class Event(@JvmField val activity: Activity?) {
        /** An activity came to the front. */
        class ActivityEvent(activity: Activity) : Event(activity)
    }

    private val subject = PublishSubject.create<Event>().toSerialized()

    fun post(event: Event) = subject.onNext(event)

    fun events(): Observable<Event> = subject.asObservable()

    companion object {
        @JvmField
        val instance = EventBus()
    }
}
