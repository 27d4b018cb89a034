package flipboard.gui

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/** The app's text view. */
open class FLTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        AppCompatTextView(context, attrs, defStyle)
