package flipboard.service

import android.os.Looper
import android.util.Log
import flipboard.usage.UsageTracker

/** App-wide helpers: file loading, the message log, the usage tracker. */
object AppManager {

    /** A loader of [url]; a name without a scheme is a file of the app's API server. */
    @JvmStatic
    fun loadFile(url: String): FileLoader =
            FileLoader(if (url.contains("://")) url else FlapClient.client.baseUrl().trimEnd('/') + "/v1/static/" + url)

    @JvmStatic
    fun logMessage(message: String) {
        Log.d("flipboard", message)
    }

    @JvmStatic
    fun getUsageTracker(): UsageTracker = UsageTracker

    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}
