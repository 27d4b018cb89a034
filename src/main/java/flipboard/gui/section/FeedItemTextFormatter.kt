package flipboard.gui.section

import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView
import flipboard.util.BrowserHelper

object FeedItemTextFormatter {
    /** Makes the links of [textView]'s text open in the app when tapped. */
    @JvmStatic
    fun formatLinks(textView: TextView) {
        val text = textView.text
        if (text is Spanned) textView.text = BrowserHelper.makeLinksClickable(text)
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
