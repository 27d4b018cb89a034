package flipboard.util

import android.content.Context
import okhttp3.OkHttpClient

/** Loads the images of items through the app's HTTP client. */
object ContentCacheUtil {
    @JvmStatic
    val httpClient: OkHttpClient by lazy { OkHttpClient() }

    @JvmStatic
    fun from(context: Context): Loader = Loader(context)

    class Loader(val context: Context) {
        fun load(url: String?): Request = Request(url)
    }

    /** One image to load: [url] is where it is fetched from. */
    class Request(val url: String?)
}
