package flipboard.toolbox.events

import rx.Subscriber

/** A subscriber that does nothing; subclasses override what they need. */
open class NoopSubscriber<T> : Subscriber<T>() {
    override fun onCompleted() {}
    override fun onError(e: Throwable) {}
    override fun onNext(t: T) {}
}
