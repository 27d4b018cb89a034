package flipboard.toolbox

import android.view.View
import android.widget.TextView

object ObservableUtil {
    /** Shows [text] in [view], or hides the view when there is none. */
    @JvmStatic
    fun bind(view: TextView, text: CharSequence?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
