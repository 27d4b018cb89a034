package flipboard.toolbox.events

import flipboard.util.Log2

/** Ends a chain whose work happens in its side effects: a failure is logged and nothing else changes. */
open class BlockListSubscriber<T> : NoopSubscriber<T>() {
    override fun onError(e: Throwable) {
        Log2.getLogger("subscriber").warning("Not completed: $e")
    }
}
