package flipboard.util

import android.content.Context
import android.util.Pair
import e.f_2
import flipboard.app.AppInfo
import flipboard.io.NetworkManager
import flipboard.service.Prefs
import flipboard.toolbox.MapUtil
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.events.BlockListSubscriber
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Utility for downloading files via HTTP, using an on-disk cache.
 */
object HttpDownloadCache {

    /**
     * Built on first use. The preference defaults to "external", and only that value falls back to
     * "internal" when the external directory is unavailable.
     */
    private val downloadCache: c.c_2 by lazy {
        val appContext = AppInfo.getInstance()
        val prefs = Prefs.getPreferences()
        var location = prefs.getString("cache_location", "external")
        var downloadCacheDirectory = getCacheDirectory(appContext, location)
        if (downloadCacheDirectory == null && "external" == location) {
            location = "internal"
            downloadCacheDirectory = getCacheDirectory(appContext, location)
        }
        val finalDownloadCacheDirectory = downloadCacheDirectory
        // Records the location not in use. Any exception here is printed and swallowed.
        ObservableUtil.applySchedulers(f_2.b<Any>()).a(e.c.a_2 {
            try {
                if ("internal" == location) {
                    MapUtil.recordCacheLocation(getCacheDirectory(appContext, "external"))
                } else {
                    MapUtil.recordCacheLocation(getCacheDirectory(appContext, "internal"))
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }).i()
        // 32 * 1024 * 1024 = 33,554,432 bytes (32 MiB).
        c.c_2(finalDownloadCacheDirectory, (32 * 1024 * 1024).toLong())
    }

    private val clientWithCache: c.x by lazy {
        NetworkManager.getClient().a().apply {
            a().add(DownloadInterceptor())
            a(object : c.u {
                override fun a(chain: c.u.a_2): c.ac {
                    val request = chain.a()
                    val url = request.a().toString()
                    val newRequest = request.d().a(url).a()
                    return chain.a(newRequest)
                }
            })
            a(cache)
        }.c()
    }

    @JvmStatic
    fun getCacheDirectory(context: Context, location: String): File? {
        var downloadCacheDirectory: File? = null
        if ("external" == location) {
            // getExternalFilesDir returns null when external storage is unavailable, and an
            // unreadable directory is also rejected. A location other than "external" or
            // "internal" gives null.
            val directory = context.getExternalFilesDir(DOWNLOAD_CACHE_DIR)
            if (directory != null && directory.canRead()) {
                downloadCacheDirectory = directory
            }
        } else if ("internal" == location) {
            // getDir creates the directory when it does not exist.
            downloadCacheDirectory = context.getDir(DOWNLOAD_CACHE_DIR, Context.MODE_PRIVATE)
        }
        return downloadCacheDirectory
    }

    @JvmStatic
    val cache: c.c_2
        get() = downloadCache

    /**
     * Get an OkHttp client for downloading items. The client has an attached cache.
     */
    @JvmStatic
    val client: c.x
        get() = clientWithCache

    /**
     * Download bytes from the specified URL using the cached client.
     */
    @JvmStatic
    fun fetchBytes(url: String): f_2<Pair<ByteArray, String>> {
        return ObservableUtil.applySchedulers(f_2.a(url)).c { fetchBytesUsing(it, client) }
    }

    /**
     * Download bytes from the specified URL, using a custom HTTP client other than the default cached client, if you
     * need special client settings.
     *
     * This won't use a cache unless you set a client that has a cache attached to it.
     */
    @JvmStatic
    fun fetchBytesUsing(url: String, client: c.x): f_2<Pair<ByteArray, String>> {
        // downloadBytes gives null on an IOException, an unsuccessful response or a missing body,
        // and the !! then throws NullPointerException inside this lambda.
        return ObservableUtil.applySchedulers(f_2.a(url)).d { downloadBytes(it, client)!! }
    }

    /**
     * Download bytes from the specified URL, forcing the cached response, and return them with the original MediaType.
     */
    @JvmStatic
    fun downloadWithCache(url: String): Pair<ByteArray, c.v>? {
        return downloadBytesAndType(url, client)
    }

    /**
     * Returns null on failure. Errors are only printed, never rethrown.
     */
    private fun downloadBytes(url: String, client: c.x): Pair<ByteArray, String>? {
        var ret: Pair<ByteArray, String>? = null
        var responseBody: c.ad?
        try {
            val response = client.a(c.aa.a_2().a(url).a()).b()
            if (response.c()) {
                responseBody = response.e()
                if (responseBody != null) {
                    val data = responseBody.bytes()
                    val contentType = responseBody.contentType().toString()
                    responseBody.close()
                    ret = Pair(data, contentType)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return ret
    }

    private fun downloadBytesAndType(url: String, client: c.x): Pair<ByteArray, c.v>? {
        var ret: Pair<ByteArray, c.v>? = null
        var responseBody: c.ad?
        try {
            responseBody = client.a(c.aa.a_2().a(c.d_2.b).a(url).a()).b().e()
            if (responseBody != null) {
                val data = responseBody.bytes()
                responseBody.close()
                // An empty body is treated like a failure and gives null.
                if (data != null && data.size > 0) {
                    ret = Pair(data, responseBody.contentType())
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return ret
    }

    /**
     * Return an Observable that fetches a `ResponseBody` using the given client.
     */
    @JvmStatic
    fun fetchResponse(url: String, client: c.x): f_2<c.ad> {
        return ObservableUtil.applySchedulers(f_2.a(url)).d { fetchResponseBody(it, client) }
    }

    /**
     * Attempt to fetch a `ResponseBody` using the given client; null when the request fails.
     */
    private fun fetchResponseBody(url: String, client: c.x): c.ad? {
        // Null when an IOException occurs. The body is returned unclosed.
        var ret: c.ad? = null
        try {
            ret = client.a(c.aa.a_2().a(url).a()).b().e()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return ret
    }

    @JvmStatic
    fun evictAll() {
        cache.a()
    }

    /**
     * Fetch the URL, then increment the download count and add the downloaded size in bytes.
     */
    @JvmStatic
    fun countDownloads(url: String, count: AtomicInteger, byteCount: AtomicLong) {
        // Only emitted results update the counters. Both are atomic, so concurrent calls can share
        // them.
        fetchBytes(url).a(object : BlockListSubscriber<Pair<ByteArray, String>>() {
            override fun onNext(pairAndType: Pair<ByteArray, String>) {
                count.incrementAndGet()
                byteCount.addAndGet(pairAndType.first.size.toLong())
            }
        })
    }

    private const val DOWNLOAD_CACHE_DIR = "download-cache"
}
