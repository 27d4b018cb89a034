package flipboard.util

import android.util.Log

/** A named logger; `isEnabled` is the per-logger switch stored in LogPrefs. */
class Log2 private constructor(val name: String) {

    var isEnabled = true

    fun debug(message: String) { if (isEnabled) Log.d(name, message) }

    fun info(message: String) { if (isEnabled) Log.i(name, message) }

    fun warning(message: String) { Log.w(name, message) }

    fun error(format: String, vararg args: Any?) { Log.e(name, if (args.isEmpty()) format else String.format(format, *args)) }

    fun logException(t: Throwable) { Log.e(name, t.toString(), t) }

    object Logger {
        @JvmStatic
        fun log(message: String) { Log.d("flipboard", message) }

        @JvmStatic
        fun logException(t: Throwable) { Log.e("flipboard", t.toString(), t) }
    }

    companion object {
        private val loggers = LinkedHashMap<String, Log2>()

        @JvmStatic
        fun getLogger(name: String): Log2 = synchronized(loggers) { loggers.getOrPut(name) { Log2(name) } }

        @JvmStatic
        fun getLoggers(): List<Log2> = synchronized(loggers) { loggers.values.toList() }
    }

    fun debug(format: String, vararg args: Any?) { if (isEnabled) Log.d(name, String.format(format, *args)) }

    fun info(format: String, vararg args: Any?) { if (isEnabled) Log.i(name, String.format(format, *args)) }
}
