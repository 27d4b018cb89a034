package flipboard.toolbox.events

class MessageBus<T : MessageBus.Message<out M>, M : Enum<*>>() {
    private val subject = e.i.b_2.k<T>().l()
    
    fun post(message: T) {
        subject.onNext(message)
    }
    
    fun events(): e.f_2<T> {
        return subject.f()
    }
    
    /**
     * The predicate is true only when a message's tag is among the given values, so passing none
     * matches nothing.
     */
    fun eventsFor(vararg messages: M): e.f_2<T> {
        return events().b(e.c.g<T, Boolean> { messages.contains(it.message) })
    }
    
    abstract class Message<M : Enum<*>>(@JvmField val message: M)
}
