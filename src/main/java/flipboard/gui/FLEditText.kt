package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import com.rengwuxian.materialedittext.MaterialEditText

/**
 * The app's text field. [isValid] says whether the text passes: the field's validators, or a
 * subclass's own check through [isInputValid].
 */
open class FLEditText : MaterialEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** Checks the text and shows the first failing validator's message. */
    open fun validateInput(): Boolean = validate()

    /** Checks the text with no message shown. */
    open fun isInputValid(): Boolean {
        val value = text ?: ""
        return validators?.all { it.isValid(value, value.isEmpty()) } ?: true
    }

    fun isValid(): Boolean = isInputValid()
}
