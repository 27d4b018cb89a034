package flipboard.util

import android.util.Log

/** Reports errors that the app recovers from, at their [BrowserHelper.Level]. */
object ErrorReporter {
    @JvmStatic
    fun reportError(t: Throwable, level: BrowserHelper.Level, message: String?) {
        val text = message ?: t.toString()
        when (level) {
            BrowserHelper.Level.INFO -> Log.i("ErrorReporter", text, t)
            BrowserHelper.Level.WARNING -> Log.w("ErrorReporter", text, t)
            BrowserHelper.Level.ERROR -> Log.e("ErrorReporter", text, t)
        }
    }
}
