/*
 * Logs through android.util.Log, using the logger's name as the tag. A message goes through
 * String.format only when arguments are given, so text with a literal % and no arguments is logged
 * unchanged.
 */
package flipboard.util

import android.util.Log

/** A named logger with formatted messages. */
class Logger private constructor(val name: String) {

    fun debug(format: String, vararg args: Any?) = Log.d(name, text(format, args))

    fun info(format: String, vararg args: Any?) = Log.i(name, text(format, args))

    fun error(format: String, vararg args: Any?) = Log.e(name, text(format, args))

    fun warning(t: Throwable) = Log.w(name, t)

    private fun text(format: String, args: Array<out Any?>) = if (args.isEmpty()) format else String.format(format, *args)

    companion object {
        @JvmField
        val main = Logger("flipboard")

        @JvmStatic
        fun create(name: String): Logger = Logger(name)
    }
}
