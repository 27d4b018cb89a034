/*
 * Keeps one thread-safe list of observers per sender and passes each dispatched message and
 * argument to all of them, together with that sender.
 */
package flipboard.toolbox

import java.util.concurrent.CopyOnWriteArrayList

object Observers {

    /** The observers of [sender]; [dispatch] tells each of them. */
    class ObserverList<S, M, A>(private val sender: S) {
        private val observers = CopyOnWriteArrayList<ConnectivityObserver<S, M, A>>()

        fun add(observer: ConnectivityObserver<S, M, A>) {
            // addIfAbsent compares by equals, so adding the same observer twice still gets it only
            // one notification per dispatch.
            observers.addIfAbsent(observer)
        }

        fun remove(observer: ConnectivityObserver<S, M, A>) {
            observers.remove(observer)
        }

        fun dispatch(msg: M, arg: A) {
            // The loop walks a snapshot of the list, so observers added or removed during a
            // dispatch only count from the next dispatch.
            observers.forEach { it.notify(sender, msg, arg) }
        }
    }
}
