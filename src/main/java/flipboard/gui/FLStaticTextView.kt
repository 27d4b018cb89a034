package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import java.util.Locale

/**
 * A text view for item text. Its text can be kept to a column of its width down to a given top
 * (setTextPosition), so that it does not run under an image beside it.
 */
open class FLStaticTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        FLTextView(context, attrs, defStyle) {

    enum class Alignment { LEFT, RIGHT }

    private var columnAlignment = Alignment.LEFT
    private var columnWidth = 0
    private var columnTop = 0

    /** Shows [text] in the locale of [language] (an ISO code), for line breaking and hyphens. */
    fun setTextWithLanguage(text: String, language: String?) {
        if (language != null) textLocale = Locale(language)
        setText(text)
    }

    fun setTextPadding(left: Int, top: Int, right: Int) {
        columnWidth = 0
        setPadding(left, top, right, 0)
    }

    /** Keeps the text within [width] pixels at the [alignment] side while it is above [top]. */
    fun setTextPosition(alignment: Alignment, width: Int, top: Int) {
        columnAlignment = alignment
        columnWidth = width
        columnTop = top
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (columnWidth > 0 && columnTop > 0) {
            val rest = Math.max(0, View.MeasureSpec.getSize(widthMeasureSpec) - columnWidth)
            if (columnAlignment == Alignment.LEFT) setPadding(0, paddingTop, rest, 0) else setPadding(rest, paddingTop, 0, 0)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
