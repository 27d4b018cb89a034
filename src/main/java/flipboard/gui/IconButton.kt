package flipboard.gui

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import android.view.Gravity

/** A button with a text (and its icon) that can show a loading state. */
open class IconButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.support.v7.appcompat.R.attr.buttonStyle) :
    AppCompatButton(context, attrs, defStyleAttr) {

    private var textBeforeLoading: CharSequence? = null

    val isLoading: Boolean
        get() = textBeforeLoading != null

    /** Together: icon and text centred as one; apart: the text starts at the side. */
    fun setCenterIconAndTextTogether(together: Boolean) {
        gravity = if (together) Gravity.CENTER else Gravity.START or Gravity.CENTER_VERTICAL
    }

    /** Shows [loadingText] (or "…") and takes no clicks until [hideLoading]. */
    fun showLoading(loadingText: String?) {
        if (!isLoading) textBeforeLoading = text
        text = loadingText ?: "…"
        isClickable = false
    }

    fun hideLoading() {
        textBeforeLoading?.let { text = it }
        textBeforeLoading = null
        isClickable = true
    }

    private var label: CharSequence? = null

    fun showProgress(message: String) {
        if (label == null) label = text
        text = message
    }

    fun hideProgress() {
        label?.let { text = it }
        label = null
    }
}
