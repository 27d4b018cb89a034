package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.toolbox.events.LifecycleBinder
import rx.Observable

/** Ends this stream when [activity] is destroyed. */
fun <T> Observable<T>.bindToLifecycle(activity: FlipboardActivity): Observable<T> =
    compose(LifecycleBinder.bind<T>(activity))
