/*
 * Thread-safe publish bus for Message subclasses: post broadcasts each message to current
 * subscribers, and eventsFor narrows the stream to messages whose enum tag is among the ones
 * given.
 */
package flipboard.toolbox.events

class MessageBus<T : MessageBus.Message<out M>, M : Enum<*>>() {
    private val subject = rx.subjects.PublishSubject.create<T>().toSerialized()
    
    fun post(message: T) {
        subject.onNext(message)
    }
    
    fun events(): rx.Observable<T> {
        return subject.asObservable()
    }
    
    /**
     * With no tags given, the filter passes nothing.
     */
    fun eventsFor(vararg messages: M): rx.Observable<T> {
        return events().filter(rx.functions.Func1<T, Boolean> { messages.contains(it.message) })
    }
    
    abstract class Message<M : Enum<*>>(@JvmField val message: M)
}
