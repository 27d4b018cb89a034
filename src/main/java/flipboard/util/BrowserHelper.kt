package flipboard.util

/** Opening links; holds the levels at which problems are logged. */
object BrowserHelper {
    enum class Level { INFO, WARNING, ERROR }
}
