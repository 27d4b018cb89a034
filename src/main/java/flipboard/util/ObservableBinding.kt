package flipboard.util

import android.view.View
import rx.Observable
import rx.subjects.PublishSubject

/** Ends the stream (and so its subscription) when [view] is detached from its window. */
fun <T> Observable<T>.bindTo(view: View): Observable<T> {
    val detached = PublishSubject.create<Unit>()
    view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}
        override fun onViewDetachedFromWindow(v: View) {
            v.removeOnAttachStateChangeListener(this)
            detached.onNext(Unit)
        }
    })
    return takeUntil(detached)
}
