package flipboard.toolbox.events

import flipboard.util.Log2

/** Ends a block-list load: a failed load is logged and the previous list stays. */
class BlockListSubscriber : NoopSubscriber<Any?>() {
    override fun onError(e: Throwable) {
        Log2.getLogger("adblock").warning("Block list not loaded: $e")
    }
}
