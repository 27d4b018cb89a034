package flipboard.util

import android.content.Context
import android.util.Pair
import flipboard.app.AppInfo
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.MapUtil
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import rx.Observable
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
    private val downloadCache: Cache by lazy {
        val appContext = AppInfo.getInstance()
        val prefs = FlipboardManager.instance.prefs
        var location = prefs.getString("cache_location", "external")
        var downloadCacheDirectory = getCacheDirectory(appContext, location)
        if (downloadCacheDirectory == null && "external" == location) {
            location = "internal"
            downloadCacheDirectory = getCacheDirectory(appContext, location)
        }
        // Records the location not in use. Any exception here is printed and swallowed.
        Observable.empty<Any>().subscribeOnIo().observeOnMain().doOnCompleted {
            try {
                if ("internal" == location) {
                    MapUtil.recordCacheLocation(getCacheDirectory(appContext, "external"))
                } else {
                    MapUtil.recordCacheLocation(getCacheDirectory(appContext, "internal"))
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }.subscribe()
        // 32 * 1024 * 1024 = 33,554,432 bytes (32 MiB).
        Cache(downloadCacheDirectory, (32 * 1024 * 1024).toLong())
    }

    private val clientWithCache: OkHttpClient by lazy {
        NetworkManager.client.newBuilder().apply {
            interceptors().add(DownloadInterceptor())
            addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request()
                    val url = request.url().toString()
                    val newRequest = request.newBuilder().url(url).build()
                    return chain.proceed(newRequest)
                }
            })
            cache(cache)
        }.build()
    }

    @JvmStatic
    fun getCacheDirectory(context: Context, location: String?): File? {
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
    val cache: Cache
        get() = downloadCache

    /**
     * Get an OkHttp client for downloading items. The client has an attached cache.
     */
    @JvmStatic
    val client: OkHttpClient
        get() = clientWithCache

    /**
     * Download bytes from the specified URL using the cached client.
     */
    @JvmStatic
    fun fetchBytes(url: String): Observable<Pair<ByteArray, String>> {
        return Observable.just(url).subscribeOnIo().observeOnMain().flatMap { fetchBytesUsing(it, client) }
    }

    /**
     * Download bytes from the specified URL, using a custom HTTP client other than the default cached client, if you
     * need special client settings.
     *
     * This won't use a cache unless you set a client that has a cache attached to it.
     */
    @JvmStatic
    fun fetchBytesUsing(url: String, client: OkHttpClient): Observable<Pair<ByteArray, String>> {
        // downloadBytes gives null on an IOException, an unsuccessful response or a missing body,
        // and the !! then throws NullPointerException inside this lambda.
        return Observable.just(url).subscribeOnIo().observeOnMain().map { downloadBytes(it, client)!! }
    }

    /**
     * Download bytes from the specified URL, forcing the cached response, and return them with the original MediaType.
     */
    @JvmStatic
    fun downloadWithCache(url: String): Pair<ByteArray, MediaType>? {
        return downloadBytesAndType(url, client)
    }

    /**
     * Returns null on failure. Errors are only printed, never rethrown.
     */
    private fun downloadBytes(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        var ret: Pair<ByteArray, String>? = null
        var responseBody: ResponseBody?
        try {
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            if (response.isSuccessful) {
                responseBody = response.body()
                if (responseBody != null) {
                    val data = responseBody.bytes()
                    val contentType = responseBody.contentType()?.toString() ?: ""
                    responseBody.close()
                    ret = Pair(data, contentType)
                }
            } else response.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return ret
    }

    private fun downloadBytesAndType(url: String, client: OkHttpClient): Pair<ByteArray, MediaType>? {
        var ret: Pair<ByteArray, MediaType>? = null
        var responseBody: ResponseBody?
        try {
            responseBody = client.newCall(Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()).execute().body()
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
    fun fetchResponse(url: String, client: OkHttpClient): Observable<ResponseBody> {
        return Observable.just(url).subscribeOnIo().observeOnMain().map { fetchResponseBody(it, client) }
    }

    /**
     * Attempt to fetch a `ResponseBody` using the given client; null when the request fails.
     */
    private fun fetchResponseBody(url: String, client: OkHttpClient): ResponseBody? {
        // Null when an IOException occurs or the server answers with an error. The body is
        // returned unclosed.
        var ret: ResponseBody? = null
        try {
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            ret = if (response.isSuccessful) response.body() else null.also { response.close() }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return ret
    }

    @JvmStatic
    fun evictAll() {
        cache.evictAll()
    }

    /**
     * Fetch the URL, then increment the download count and add the downloaded size in bytes.
     */
    @JvmStatic
    fun countDownloads(url: String, count: AtomicInteger, byteCount: AtomicLong) {
        // Only emitted results update the counters. Both are atomic, so concurrent calls can share
        // them.
        fetchBytes(url).subscribe(object : NoopSubscriber<Pair<ByteArray, String>>() {
            override fun onNext(bytesAndType: Pair<ByteArray, String>) {
                count.incrementAndGet()
                byteCount.addAndGet(bytesAndType.first.size.toLong())
            }
        })
    }

    private const val DOWNLOAD_CACHE_DIR = "download-cache"
}
