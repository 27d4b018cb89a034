package flipboard.gui

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

/** The app's button with a word and an optional icon. */
open class IconButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatButton(context, attrs)
