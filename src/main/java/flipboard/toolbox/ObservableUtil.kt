package flipboard.toolbox

import android.view.View
import android.widget.TextView
import rx.Observable

/** Thread helpers for Observables, and small view helpers. */
object ObservableUtil {
    @JvmStatic
    fun <T> onMainThread(observable: Observable<T>): Observable<T> = observable.observeOnMain()

    @JvmStatic
    fun <T> inBackground(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()

    @JvmStatic
    fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()

    /** Shows [text] in [view], or hides the view when there is none. */
    @JvmStatic
    fun setTextOrHide(view: TextView, text: CharSequence?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    @JvmStatic
    fun bind(view: TextView, text: CharSequence?) = setTextOrHide(view, text)
}
