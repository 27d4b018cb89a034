package flipboard.toolbox.usage

import android.content.Context
import android.util.Pair
import c.aa
import c.ab
import c.ac
import c.e_2
import c.f
import c.v
import c.x
import e.f_2
import e.h.a_2
import e.i.d_2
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

abstract class UsageManager protected constructor(context: Context, private val httpClient: x) {
    private val usageCacheFile = File(context.filesDir, "usage-events.json")
    
    val eventBus: d_2<UsageEvent, UsageEvent> = d_2(e.i.b_2.k())
    
    val bytesTransferred = AtomicLong()
    
    /**
     * Computed once at construction, so a later time zone change is not picked up.
     */
    val utcOffsetMinutes: Int
    
    open val isChina = false
    
    protected open val isNetworkAvailable: Boolean
        get() = true
    
    init {
        val calendar = Calendar.getInstance()
        // Both offsets are in milliseconds. For example, UTC+5:30 gives 19,800,000 ms, which is
        // 330 minutes.
        utcOffsetMinutes = (calendar.get(Calendar.ZONE_OFFSET)
                + calendar.get(Calendar.DST_OFFSET)) / 60 / 1000
        
        // Collect events until the bus has been quiet for GROUPING_TIME ms, then upload the batch
        eventBus
            .a(eventBus.c(GROUPING_TIME.toLong(), TimeUnit.MILLISECONDS))
            .d { deflate(it) }
            .c { upload(it.first, it.second) }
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
    
    /**
     * The body is "data=" plus the URL-encoded serialized list, deflated to match the
     * Content-Encoding header set in upload. The events travel with the bytes so upload can cache
     * or recycle them.
     */
    fun deflate(usageEvents: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        val deflated = PayloadEncoder.deflate(("data=" + PayloadEncoder.urlEncode(serialize(usageEvents)))
            .toByteArray(Charsets.UTF_8))
        return Pair(usageEvents, deflated)
    }
    
    fun submit(usageEvent: UsageEvent) {
        eventBus.onNext(usageEvent)
    }
    
    /**
     * An empty batch is dropped without a request. Every other path ends with the events recycled.
     */
    fun upload(usageEvents: List<UsageEvent>, deflatedBytes: ByteArray) {
        if (usageEvents.isNotEmpty()) {
            if (isNetworkAvailable) {
                val request = aa.a_2().a(usageUrl).a("Content-Encoding", "deflate").a(
                    ab.create(
                        v.a("application/x-www-form-urlencoded;charset=UTF-8"),
                        deflatedBytes
                    )
                )
                    .a()
                // finishedUpload runs first in both callbacks, so every startingUpload gets
                // exactly one matching finish.
                startingUpload()
                httpClient.a(request).a(object : f {
                    override fun onFailure(call: e_2, e: IOException) {
                        finishedUpload()
                        // Events are written to the cache before they are handed to recycle.
                        addToCache(usageEvents)
                        UsageEvent.recycle(usageEvents)
                    }
                    
                    @Throws(FileNotFoundException::class)
                    override fun onResponse(call: e_2, response: ac) {
                        finishedUpload()
                        // When response.c() is false the batch goes back to the cache so
                        // networkBecameAvailable can send it again.
                        if (!response.c()) {
                            addToCache(usageEvents)
                        }
                        val incomingByteCount =
                            Math.max(0L, response.a().c()?.contentLength() ?: -1L)
                        val outgoingByteCount =
                            Math.max(0L, response.e()?.contentLength() ?: -1L)
                        bytesTransferred.addAndGet(incomingByteCount + outgoingByteCount)
                        UsageEvent.recycle(usageEvents)
                        response.e()?.close()
                    }
                })
            } else {
                // Without a network the batch is cached instead of sent.
                addToCache(usageEvents)
                UsageEvent.recycle(usageEvents)
            }
        }
    }
    
    /**
     * No-op hooks for subclasses. They bracket each request.
     */
    open fun startingUpload() {
    
    }
    
    open fun finishedUpload() {
    
    }
    
    // Each batch is appended to the cache file as one line
    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        // The file is opened in append mode. Synchronized with getAndEmptyCache so a read never
        // overlaps an append.
        FileOutputStream(usageCacheFile, true).use { out ->
            for (usageEvent in usageEvents) {
                serialize(usageEvent, out)
            }
            out.write('\n'.toInt())
        }
    }
    
    @Synchronized
    fun getAndEmptyCache(): List<UsageEvent> {
        var usageEvents: List<UsageEvent> = emptyList()
        // A missing file yields an empty list. The file is deleted only after readValues returns,
        // so a read that throws keeps the file.
        if (usageCacheFile.exists()) {
            FileInputStream(usageCacheFile).use { input ->
                usageEvents = readValues(input).toList()
                usageCacheFile.delete()
            }
        }
        return usageEvents
    }
    
    /**
     * All cached events are sent as one batch. If that upload fails they are appended to the cache
     * again.
     */
    fun networkBecameAvailable() {
        if (isNetworkAvailable) {
            f_2.a(null as Any?).b(a_2.b())
                .d { getAndEmptyCache() }
                .d { deflate(it) }
                .c { upload(it.first, it.second) }
        }
    }
    
    abstract fun readValues(input: InputStream): List<UsageEvent>
    
    abstract fun serialize(value: Any): String
    
    abstract fun serialize(value: Any, stream: OutputStream)
    
    companion object {
        // Quiet period in milliseconds before a batch is uploaded. It can only be changed inside
        // the class.
        var GROUPING_TIME = 1000
            private set
        
        @JvmStatic
        fun constructAppVersionString(versionName: String, buildNumber: Int, isDebug: Boolean): String {
            // For example, "4.2.1", 1234 and true give "4.2.1-1234d".
            return versionName + "-" + buildNumber + if (isDebug) "d" else ""
        }
    }
}
