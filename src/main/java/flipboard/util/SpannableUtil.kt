/*
 * Builds coloured text piece by piece, each piece spanning only what was just appended.
 */
package flipboard.util

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan

object SpannableUtil {
    /** Appends [text] to [builder] in [color]. */
    @JvmStatic
    fun appendColored(builder: SpannableStringBuilder, text: String, color: Int): SpannableStringBuilder {
        // Taking start before the append limits the span to the new text. An empty text gives an
        // empty span.
        val start = builder.length
        builder.append(text)
        builder.setSpan(ForegroundColorSpan(color), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }
}
