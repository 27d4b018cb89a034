package flipboard.toolbox.rx

import rx.Observable

/** Emits the elements of each list the source emits, one by one. */
class FlattenIterable<T> : Observable.Transformer<List<T>, T> {
    override fun call(source: Observable<List<T>>): Observable<T> = source.concatMap { Observable.from(it) }
}
