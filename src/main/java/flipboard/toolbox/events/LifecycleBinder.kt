package flipboard.toolbox.events

import flipboard.activities.FlipboardActivity
import rx.Observable

/** Ends a stream when its activity is destroyed. */
object LifecycleBinder {
    @JvmStatic
    fun <T> bind(activity: FlipboardActivity): Observable.Transformer<T, T> =
        Observable.Transformer { upstream -> upstream.takeUntil(activity.destroyEvents) }
}
