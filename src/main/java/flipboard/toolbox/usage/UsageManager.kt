/*
 * Batches usage events and posts them, deflate-compressed, to a URL the subclass supplies, and
 * keeps batches that fail or find no network in a local file. submit pushes each event onto
 * eventBus, and the pipeline built at construction buffers events until the bus has been quiet for
 * GROUPING_TIME ms. It then serializes and compresses the batch and hands it to upload. Unsent
 * batches are appended to the cache file, and networkBecameAvailable later drains that file on an
 * IO thread through the same deflate and upload path. Subclasses supply serialization, the URL and
 * the device and session properties.
 */
package flipboard.toolbox.usage

import android.content.Context
import android.util.Pair
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject
import flipboard.toolbox.PayloadEncoder
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

abstract class UsageManager protected constructor(context: Context, private val httpClient: OkHttpClient) {
    /**
     * Lives in the app's private files directory; addToCache appends to it, and getAndEmptyCache
     * reads it and then deletes it.
     */
    private val usageCacheFile = File(context.filesDir, "usage-events.json")
    
    /**
     * Serialized so submit may be called from any thread.
     */
    val eventBus: SerializedSubject<UsageEvent, UsageEvent> = SerializedSubject(PublishSubject.create())
    
    /**
     * Running total of request plus response body bytes from uploads that got a response; failed
     * calls add nothing.
     */
    val bytesTransferred = AtomicLong()
    
    val utcOffsetMinutes: Int
    
    open val isChina = false
    
    /**
     * When this reports false, upload caches batches instead of sending them and
     * networkBecameAvailable does nothing.
     */
    protected open val isNetworkAvailable: Boolean
        get() = true
    
    init {
        val calendar = Calendar.getInstance()
        // Zone offset plus daylight-saving offset, fixed at construction: for example 3,600,000 +
        // 3,600,000 ms gives 7,200,000 / 60 / 1000 = 120 minutes.
        utcOffsetMinutes = (calendar.get(Calendar.ZONE_OFFSET)
                + calendar.get(Calendar.DST_OFFSET)) / 60 / 1000
        
        // Collect events until the bus has been quiet for GROUPING_TIME ms, then upload the batch
        eventBus
            .buffer(eventBus.debounce(GROUPING_TIME.toLong(), TimeUnit.MILLISECONDS))
            .map { deflate(it) }
            .subscribe { upload(it.first, it.second) }
    }
    
    abstract val version: String
    
    open val userId: Long
        get() = 0
    
    open val udid: String?
        get() = null
    
    open val sessionId: String?
        get() = null
    
    open val appMode: String?
        get() = null
    
    open val activatedVersion: String?
        get() = null
    
    open val runningExperiments: String?
        get() = null
    
    open val contentGuideEdition: String?
        get() = null
    
    abstract val productType: UsageEvent.ProductType
    
    open val usageUrl: String?
        get() = null
    
    open val networkOperatorName: String?
        get() = null
    
    open val network: String?
        get() = null
    
    fun deflate(usageEvents: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        // Builds a form body of data= followed by the URL-encoded serialized list, then compresses
        // its UTF-8 bytes to match the deflate Content-Encoding header that upload sets; the
        // original list travels alongside for caching and recycling.
        return Pair(usageEvents, PayloadEncoder.deflate(("data=" + PayloadEncoder.urlEncode(serialize(usageEvents)))
            .toByteArray(Charsets.UTF_8)))
    }
    
    fun submit(usageEvent: UsageEvent) {
        eventBus.onNext(usageEvent)
    }
    
    fun upload(usageEvents: List<UsageEvent>, deflatedBytes: ByteArray) {
        // Empty batches, such as a drained cache that held nothing, are dropped without a request.
        if (usageEvents.isNotEmpty()) {
            if (isNetworkAvailable) {
                // usageUrl must be non-null whenever a non-empty batch reaches this point.
                val request = Request.Builder().url(usageUrl!!).header("Content-Encoding", "deflate").post(
                    RequestBody.create(
                        MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"),
                        deflatedBytes
                    )
                )
                    .build()
                // Paired with finishedUpload, which each callback calls first, so subclasses can
                // track uploads in flight.
                startingUpload()
                httpClient.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        finishedUpload()
                        // Caching comes before recycle so the events are written out before being
                        // handed back.
                        addToCache(usageEvents)
                        UsageEvent.recycle(usageEvents)
                    }
                    
                    @Throws(FileNotFoundException::class)
                    override fun onResponse(call: Call, response: Response) {
                        finishedUpload()
                        // When response.isSuccessful() is false the batch goes back to the cache so
                        // networkBecameAvailable can send it again.
                        if (!response.isSuccessful()) {
                            addToCache(usageEvents)
                        }
                        // contentLength gives -1 when the length is unknown, and a missing body
                        // also yields -1; both are clamped to 0, so a 512-byte request with an
                        // unknown response length adds 512.
                        val requestByteCount =
                            Math.max(0L, response.request().body()?.contentLength() ?: -1L)
                        val responseByteCount =
                            Math.max(0L, response.body()?.contentLength() ?: -1L)
                        bytesTransferred.addAndGet(requestByteCount + responseByteCount)
                        UsageEvent.recycle(usageEvents)
                        // Closing the body releases the connection back to OkHttp.
                        response.body()?.close()
                    }
                })
            } else {
                // Offline batches go straight to the cache for networkBecameAvailable to resend.
                addToCache(usageEvents)
                UsageEvent.recycle(usageEvents)
            }
        }
    }
    
    /**
     * Hook called just before a request is enqueued; it is empty by default.
     */
    open fun startingUpload() {
    
    }
    
    /**
     * Hook called first in both the failure and the response callback.
     */
    open fun finishedUpload() {
    
    }
    
    // Each batch is appended to the cache file as one line
    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        // Opened in append mode so earlier cached batches are kept.
        FileOutputStream(usageCacheFile, true).use { out ->
            for (usageEvent in usageEvents) {
                serialize(usageEvent, out)
            }
            out.write('\n'.toInt())
        }
    }
    
    /**
     * Synchronized with addToCache so a batch cannot be appended between the read and the delete
     * and then lost.
     */
    @Synchronized
    fun getAndEmptyCache(): List<UsageEvent> {
        var usageEvents: List<UsageEvent> = emptyList()
        if (usageCacheFile.exists()) {
            FileInputStream(usageCacheFile).use { input ->
                usageEvents = readValues(input).toList()
                // Deleted only after readValues returns, so a read failure leaves the file in
                // place.
                usageCacheFile.delete()
            }
        }
        return usageEvents
    }
    
    fun networkBecameAvailable() {
        if (isNetworkAvailable) {
            // Runs the file read on an IO thread; the null value only triggers the chain.
            Observable.just(null as Any?).subscribeOn(Schedulers.io())
                .map { getAndEmptyCache() }
                .map { deflate(it) }
                .subscribe { upload(it.first, it.second) }
        }
    }
    
    abstract fun readValues(input: InputStream): List<UsageEvent>
    
    abstract fun serialize(value: Any): String
    
    abstract fun serialize(value: Any, stream: OutputStream)
    
    companion object {
        // Quiet period in ms that closes a batch; it can be read from anywhere, but its setter is
        // private.
        var GROUPING_TIME = 1000
            private set
        
        @JvmStatic
        fun constructAppVersionString(versionName: String, buildNumber: Int, isDebug: Boolean): String {
            // For example 4.2, 100 and true give 4.2-100d; without the debug flag the suffix is
            // left off.
            return versionName + "-" + buildNumber + if (isDebug) "d" else ""
        }
    }
}
