package flipboard.toolbox

/** Told when [sender]'s state changes: [msg] and [arg] are what changed (for the network: online, wifi). */
fun interface ConnectivityObserver<S, M, A> {
    fun notify(sender: S, msg: M, arg: A)
}
