package flipboard.gui

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

/** A button that can show a progress message in place of its label while its action runs. */
open class IconButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {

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
