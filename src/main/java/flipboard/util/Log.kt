package flipboard.util

/** Reports of exceptions that are caught and kept, with how serious they are. */
object Log {
    enum class Level { INFO, WARNING, ERROR }

    private val log = Log2.getLogger("exceptions")

    @JvmStatic
    fun logException(t: Throwable, level: Level, message: String) {
        log.warning("$level: $message: $t")
    }
}

fun reportException(t: Throwable, level: Log.Level, message: String) = Log.logException(t, level, message)
