package flipboard.toolbox

import java.util.Locale

/** String formatting that does not depend on the device's locale for numbers. */
object StringFormatter {
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.US, format, *args)
}
