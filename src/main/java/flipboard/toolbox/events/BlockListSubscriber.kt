package flipboard.toolbox.events

import flipboard.util.Log2

/** A subscriber that only logs an error. */
open class BlockListSubscriber<T> : NoopSubscriber<T>() {
    override fun onError(e: Throwable) {
        Log2.getLogger("rx").logException(e)
    }
}
