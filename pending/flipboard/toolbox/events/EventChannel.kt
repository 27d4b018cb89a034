package flipboard.toolbox.events

/**
 * emit passes each event to the same subject that events() reads from.
 */
class EventChannel<T>() {
    private val subject = e.i.b_2.k<T>().l()
    
    fun emit(event: T) {
        subject.onNext(event)
    }
    
    fun events(): e.f_2<T> {
        return subject.f()
    }
}
