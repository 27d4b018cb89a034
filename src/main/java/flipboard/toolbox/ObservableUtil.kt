package flipboard.toolbox

import android.view.View
import android.widget.TextView
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/** Scheduler helpers for Observables, and the text helper the views use. */
object ObservableUtil {

    @JvmStatic
    fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T> inBackground(observable: Observable<T>): Observable<T> = subscribeOnIo(observable)

    @JvmStatic
    fun <T> subscribeOnComputation(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.computation())

    @JvmStatic
    fun <T> subscribeOnBackground(observable: Observable<T>): Observable<T> = subscribeOnComputation(observable)

    @JvmStatic
    fun <T> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    @JvmStatic
    fun <T> onMainThread(observable: Observable<T>): Observable<T> = observeOnMain(observable)

    /** Works on the IO scheduler and delivers on the main thread. */
    @JvmStatic
    fun <T> applySchedulers(observable: Observable<T>): Observable<T> = observeOnMain(subscribeOnIo(observable))

    /** Shows [text] in [view], or hides the view when there is none. */
    @JvmStatic
    fun setTextOrHide(view: TextView, text: CharSequence?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    @JvmStatic
    fun bind(view: TextView, text: CharSequence?) = setTextOrHide(view, text)
}
