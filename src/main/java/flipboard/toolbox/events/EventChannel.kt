/*
 * Thread-safe broadcast: emitted values reach only subscribers already listening to events.
 */
package flipboard.toolbox.events

class EventChannel<T>() {
    private val subject = rx.subjects.PublishSubject.create<T>().toSerialized()
    
    fun emit(event: T) {
        subject.onNext(event)
    }
    
    fun events(): rx.Observable<T> {
        return subject.asObservable()
    }
}
