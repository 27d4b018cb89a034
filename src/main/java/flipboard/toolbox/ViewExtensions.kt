package flipboard.toolbox

import android.view.View
import android.widget.TextView
import rx.Observable

fun <T> Observable<T>.mainThread(): Observable<T> = observeOnMain()

/** Shows [text], or hides the view when it is empty. */
fun TextView.updateText(text: CharSequence?) {
    this.text = text
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}
