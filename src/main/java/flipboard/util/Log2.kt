package flipboard.util

import android.util.Log

/** A named logger; `isEnabled` is the per-logger switch stored in LogPrefs. */
class Log2 private constructor(val name: String) {

    /** The key under which LogPrefs keeps this logger switched on. */
    @JvmField
    val prefKey: String = "log_$name"

    // The choice stored in Settings → Logs: only a logger switched on is stored.
    var isEnabled = LogPrefs.logPrefs.getBoolean(prefKey, false)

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

        @JvmField
        val main: Log2 = getLogger("main")

        /** The names of the loggers made so far. */
        @JvmStatic
        fun getLogNames(): List<String> = synchronized(loggers) { loggers.keys.toList() }

        @JvmStatic
        fun log(level: LogLevel, message: String) {
            Log.println(if (level == LogLevel.DEBUG) Log.DEBUG else Log.INFO, "flipboard", message)
        }

        /** Whether a new logger logs, unless its switch says otherwise. */
        @JvmStatic
        val defaultMode = true

        /** The logger [name], switched on or off by [mode]. */
        @JvmStatic
        fun getLogger(mode: Boolean, name: String): Log2 = getLogger(name).also { it.isEnabled = mode }
    }

    fun warning(format: String, vararg args: Any?) = warning(String.format(format, *args))

    enum class LogLevel { DEBUG, INFO }
    fun debug(format: String, vararg args: Any?) { if (isEnabled) Log.d(name, String.format(format, *args)) }

    fun info(format: String, vararg args: Any?) { if (isEnabled) Log.i(name, String.format(format, *args)) }
}
