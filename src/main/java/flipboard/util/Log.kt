package flipboard.util

/** Logs problems the app recovers from, with their level. */
object Log {
    private val log = Log2.getLogger("exceptions")

    @JvmStatic
    fun logException(throwable: Throwable, level: BrowserHelper.Level, message: String) {
        log.warning("$level: $message: $throwable")
    }
}

fun reportException(t: Throwable, level: BrowserHelper.Level, message: String) = Log.logException(t, level, message)
