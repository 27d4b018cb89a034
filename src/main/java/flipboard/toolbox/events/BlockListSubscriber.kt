package flipboard.toolbox.events

/** A subscriber that ignores what it gets; the work happens in the chain's side effects. */
open class BlockListSubscriber<T> : NoopSubscriber<T>()
