package flipboard.util
import android.content.Context
import okhttp3.OkHttpClient
import android.util.Pair
import flipboard.service.FlipboardManager
import java.io.File

/** The content cache: the images of items, loaded through the app's HTTP client. */
object ContentCacheUtil {
    private val memory = java.util.concurrent.ConcurrentHashMap<String, Any>()

    /** Drops what the cache keeps in memory. */
    @JvmStatic
    fun clearMemory() {
        memory.clear()
    }

    /** The bytes the cache holds and the size chosen for it, as texts. */
    @JvmStatic
    fun getCacheStatus(): Pair<String, String>? {
        val used = FlipboardManager.instance.context.cacheDir.walkBottomUp().filter(File::isFile).sumOf(File::length)
        return Pair(String.format("%.1f MB", used / 1048576.0), FlipboardManager.instance.prefs.getString("cache_size", "128MB"))
    }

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
