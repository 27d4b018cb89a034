package flipboard.util

/** Reports exceptions that the app goes on after, at their level. */
object Log {
    private val log = Log2.getLogger("exceptions")

    @JvmStatic
    fun logException(t: Throwable, level: BrowserHelper.Level, message: String) {
        if (level == BrowserHelper.Level.INFO) log.info("$message: $t") else log.warning("$message: $t")
    }
}
