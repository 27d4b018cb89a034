/*
 * Central network state and HTTP plumbing for the app. A connectivity broadcast receiver, the
 * pause and unpause calls and the stored mobile-data preference all feed a few flags (connected,
 * paused, wifi and the mobile data setting). Each effective change is pushed to registered
 * connectivity observers as an (online, wifi) pair. The same object builds the shared
 * OkHttpClient. Its interceptors count active requests, record API requests for bug reports, and
 * refuse requests while paused unless an Rx stream has marked background work through the counting
 * transformer. Callers build requests with newRequestBuilder and read bodies through
 * openResponseStream, which undoes gzip or deflate itself.
 */
package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rx.Observable
import rx.functions.Action0
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.json.JsonParser
import flipboard.model.RequestLogEntry
import flipboard.service.AppManager
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.ServerConfig
import flipboard.toolbox.ConnectivityObserver
import flipboard.toolbox.EventBus
import flipboard.toolbox.Observers
import flipboard.util.BrowserHelper
import flipboard.util.ErrorReporter
import flipboard.util.Logger
import java.io.IOException
import java.io.InputStream
import java.util.HashSet
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

object NetworkManager {

    private const val warnOnMainThread = false

    /**
     * The number of currently active requests, i.e., requests created but not closed or finished.
     */
    val requestCount = AtomicInteger()
    /**
     * Count of subscriptions currently wrapped by countRequests; PauseInterceptor lets requests
     * through while paused as long as this is above zero.
     */
    val backgroundRequestCount = AtomicInteger()
    /**
     * Set from the active network's metered flag on each connectivity broadcast; in this object
     * only isMetered reads it.
     */
    private var metered = false

    private val appContext: Context
        get() = AppInfo.getInstance()

    fun setMetered(metered: Boolean) {
        this.metered = metered
    }

    fun isMetered(): Boolean = metered

    /**
     * Holds one of the DISABLED, ONDEMAND or ONDEMAND_VIDEO_ONLY values, or whatever string the
     * preference held; it changes only through setMobileData, so observers hear of each change.
     */
    @JvmStatic
    var mobileDataSetting: String? = null
        private set
    private val logger: Logger
    @JvmStatic
    val client: OkHttpClient
    /**
     * API URLs whose log entries RequestLogInterceptor is building; the set is synchronized
     * because several requests can pass through the interceptors at once.
     */
    val inFlightApiUrls: MutableSet<String>

    /**
     * The pause flag starts as EventBus.isInBackground().
     */
    private var paused = EventBus.isInBackground()
    /**
     * Receives (isOnline, isWifi) on every effective change; it must be initialized before the
     * init block, because setMobileData there dispatches to it.
     */
    private val connectivityObservers = Observers.ObserverList<NetworkManager, Boolean, Boolean>(NetworkManager)

    /** Assuming connected until told otherwise.  */
    private var connected = true

    /** Last reported WiFi state, `false` until told otherwise.  */
    private var wifi = false

    private val telephonyManager: TelephonyManager?

    /** Returns true if network use is paused.  */
    val isPaused: Boolean
        get() = paused

    /**
     * Currently the same flag as isPaused; PauseInterceptor consults this one.
     */
    val isBackgroundPaused: Boolean
        get() = paused

    /** Returns true if connected to WiFi.  */
    val isWifi: Boolean
        get() = connected && wifi

    /** Returns true if connected and either on WiFi or mobile data is not disabled.  */
    val isNetworkEnabled: Boolean
        get() = connected && (wifi || DISABLED != mobileDataSetting)

    /** Returns true if a network is enabled and we're not paused.  */
    val isOnline: Boolean
        get() = isNetworkEnabled && !isPaused

    /**
     * True only on a connected cellular link with the plain on-demand setting: connected, wifi
     * false and setting ondemand gives true, ondemand_video_only gives false, and disabled makes
     * isNetworkEnabled false, so this is false too.
     */
    val isOnDemandMobile: Boolean
        get() = isNetworkEnabled && !isWifi && ONDEMAND == mobileDataSetting

    /**
     * Runs once, on first access of the object. Properties initialize in text order, so the
     * observer list is ready for setMobileData's dispatch, while logger is assigned only near the
     * end and nothing before that line may log.
     */
    init {
        val prefs = FlipboardManager.instance.prefs
        telephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Because mobileDataSetting starts null, a stored or default value normally differs from
        // it, so this writes the preference back and dispatches once.
        setMobileData(prefs.getString("mobile_data", ONDEMAND_VIDEO_ONLY))

        val clientBuilder = OkHttpClient.Builder()
        val settings = AppSettings.getSettings()
        val cookieJar = TrustedHostCookieJar()
        clientBuilder.cookieJar(cookieJar)
        clientBuilder.connectTimeout(settings.NetworkConnectionTimeoutSeconds.toLong(), TimeUnit.SECONDS)
        clientBuilder.readTimeout(settings.NetworkReadTimeoutSeconds.toLong(), TimeUnit.SECONDS)
        clientBuilder.writeTimeout(settings.NetworkWriteTimeoutSeconds.toLong(), TimeUnit.SECONDS)
        // Index 0 makes the pause check the first network interceptor, so it runs after the
        // application interceptors below and only when a request actually goes to the network.
        clientBuilder.networkInterceptors().add(0, PauseInterceptor)
        // Application interceptors run in the order added: tracking first, then the optional
        // request log.
        clientBuilder.interceptors().add(RequestTrackingInterceptor)
        if (AppInfo.getReportBugEnabled()) {
            clientBuilder.interceptors().add(RequestLogInterceptor)
        }
        client = clientBuilder.build()

        logger = Logger.create("network")
        inFlightApiUrls = java.util.Collections.synchronizedSet(HashSet<String>())
    }

    @JvmStatic
    fun setMobileData(setting: String?) {
        if (mobileDataSetting != setting) {
            mobileDataSetting = setting
            val prefs = FlipboardManager.instance.prefs
            // The default value and null are stored as an absent key, so a later read through the
            // default in init yields ONDEMAND_VIDEO_ONLY again.
            if (setting != null && setting != ONDEMAND_VIDEO_ONLY) {
                prefs.edit().putString("mobile_data", setting).apply()
            } else {
                prefs.edit().remove("mobile_data").apply()
            }
            // Observers hear only of real changes; setting the same value twice dispatches
            // nothing.
            connectivityObservers.dispatch(isOnline, isWifi)
        }
    }

    /** Clear the pause flag.  */
    fun unpause() {
        // Keeps connected and wifi as they are; observers are told only if the pause flag actually
        // flips.
        updateConnectionState(connected, false, wifi)
    }

    /** Just set a pause flag.  */
    fun pause() {
        updateConnectionState(connected, true, wifi)
    }

    /** Set connection state for app.  */
    @Synchronized
    fun updateConnectionState(connected: Boolean, paused: Boolean, isWifi: Boolean) {
        AppManager.logMessage("Set connected: " + connected)
        // Dispatch only when at least one of the three flags changes; the log line above is
        // written on every call.
        if (NetworkManager.connected != connected || NetworkManager.paused != paused || NetworkManager.wifi != isWifi) {
            NetworkManager.connected = connected
            NetworkManager.paused = paused
            NetworkManager.wifi = isWifi
            connectivityObservers.dispatch(isOnline, isWifi)
        }
    }

    /**
     * Add an observer for connectivity changes.
     */
    fun addConnectivityObserver(observer: ConnectivityObserver<NetworkManager, Boolean, Boolean>) {
        connectivityObservers.add(observer)
    }

    fun removeConnectivityObserver(observer: ConnectivityObserver<NetworkManager, Boolean, Boolean>) {
        connectivityObservers.remove(observer)
    }

    /** Logs a web request unless it goes to the beacon host.  */
    fun logWebRequest(url: String) {
        if (!url.startsWith("https://beacon.example/")) {
            logger.debug("web request: %s", url)
        }
    }

    /**
     * An [Observable.Transformer] that tracks background requests via [backgroundRequestCount].
     */
    fun <T> countRequests(requestType: String): Observable.Transformer<T, T> {
        return RequestCountingTransformer(requestType)
    }

    /**
     * Each subscription raises backgroundRequestCount and each unsubscription lowers it, so while
     * a wrapped stream is subscribed PauseInterceptor lets requests through even when paused;
     * requestType only labels the log lines.
     */
    private class RequestCountingTransformer<T> internal constructor(private val requestType: String) : Observable.Transformer<T, T> {

        override fun call(upstream: Observable<T>): Observable<T> {
            return upstream.doOnSubscribe(Action0 {
                val currentCount = backgroundRequestCount.addAndGet(1)
                logger.info("Starting background request, count is %s (%s)", currentCount, requestType)
            }).doOnUnsubscribe(Action0 {
                val currentCount = backgroundRequestCount.decrementAndGet()
                logger.info("Ending background request, count is %s (%s)", currentCount, requestType)
            })
        }
    }

    /**
     * Checks run in order: no usable network gives none, then wifi, then the cellular technology
     * reported by TelephonyManager; any code not listed below, or no TelephonyManager, gives
     * unknown.
     */
    fun getNetworkTypeName(): String {
        if (!isNetworkEnabled) {
            return "none"
        } else if (isWifi) {
            return "wifi"
        }
        if (telephonyManager != null) {
            when (telephonyManager.networkType) {
                TelephonyManager.NETWORK_TYPE_1xRTT -> return "1xRTT"
                TelephonyManager.NETWORK_TYPE_CDMA -> return "cdma"
                TelephonyManager.NETWORK_TYPE_EDGE -> return "edge"
                TelephonyManager.NETWORK_TYPE_EHRPD -> return "ehrpd"
                TelephonyManager.NETWORK_TYPE_EVDO_0 -> return "evdo_0"
                TelephonyManager.NETWORK_TYPE_EVDO_A -> return "evdo_a"
                TelephonyManager.NETWORK_TYPE_EVDO_B -> return "evdo_b"
                TelephonyManager.NETWORK_TYPE_GPRS -> return "gprs"
                TelephonyManager.NETWORK_TYPE_HSDPA -> return "hsdpa"
                TelephonyManager.NETWORK_TYPE_HSPA -> return "hspa"
                TelephonyManager.NETWORK_TYPE_HSPAP -> return "hspap"
                TelephonyManager.NETWORK_TYPE_HSUPA -> return "hsupa"
                TelephonyManager.NETWORK_TYPE_IDEN -> return "iden"
                TelephonyManager.NETWORK_TYPE_LTE -> return "lte"
                TelephonyManager.NETWORK_TYPE_UMTS -> return "umts"
            }
        }
        return "unknown"
    }

    /**
     * ConnectivityReceiver listens for connectivity change events and
     * records when we're on mobile or wifi.
     */
    private class ConnectivityReceiver : BroadcastReceiver() {

        /**
         * Only connectivity-change broadcasts are handled. The current pause flag is passed
         * through unchanged, so this receiver updates only connected and wifi.
         */
        override fun onReceive(context: Context, intent: Intent) {
            var connected: Boolean
            var wifi: Boolean
            val action = intent.action
            AppManager.logMessage("Broadcast: $action")
            if (action == ConnectivityManager.CONNECTIVITY_ACTION) {
                var cm: ConnectivityManager? = null
                try {
                    cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Without a ConnectivityManager the problem is reported and the state falls back
                // to a connected, non-wifi network, matching the field defaults above.
                if (cm != null) {
                    setMetered(cm.isActiveNetworkMetered())
                    val ni = cm.activeNetworkInfo
                    // With no active network both flags are false, so isNetworkEnabled becomes
                    // false.
                    wifi = ni != null && ni.type == ConnectivityManager.TYPE_WIFI
                    connected = ni != null && ni.isConnected
                    AppManager.logMessage("Connected: " + connected)
                } else {
                    ErrorReporter.reportError(IllegalStateException("ConnectivityManager is null"), BrowserHelper.Level.INFO, null)
                    wifi = false
                    connected = true
                }
                updateConnectionState(connected, isPaused, wifi)
            }
        }
    }

    // <editor-fold desc="Interceptors">

    /**
     * An [Interceptor] that prevents downloads from starting while the app is not running.
     */
    private object PauseInterceptor : Interceptor {

        /**
         * Refuses a request with an IOException only when paused, the server config enforces
         * pausing, and no background request is counted; if any of those fails the request
         * proceeds. For example, paused with a count of 1 proceeds, while paused with 0 throws.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val backgroundRequestCount = backgroundRequestCount.get()
            val request = chain.request()
            if (isBackgroundPaused&&
                    ServerConfig.getConfig().EnforceNetworkPaused) {
                logger.debug("Background request count is %s (%s)", backgroundRequestCount, request.url().toString())
                if (isBackgroundPaused && backgroundRequestCount <= 0) {
                    throw IOException("Network is paused")
                }
            }

            return chain.proceed(request)
        }
    }

    /**
     * An [Interceptor] that intercepts all requests to track what is happening in the system.
     */
    private object RequestTrackingInterceptor : Interceptor {

        /**
         * Counts every request through the client; the finally block lowers requestCount even when
         * proceed throws, so the counter returns to its old value after a failure.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val urlString = request.url().toString()
            if (RequestLogEntry.isFlipboardApiRequest(urlString)) {
                AppManager.getUsageTracker().trackNetworkUrl(urlString)
            }
            requestCount.incrementAndGet()
            return try {
                chain.proceed(request)
            } finally {
                requestCount.decrementAndGet()
            }
        }
    }

    /**
     * Added only when bug reporting is on. It records each API request in RequestLogStore with its
     * parsed response or error, and leaves what the caller gets unchanged: a network IOException
     * is held until the entry is stored, then rethrown.
     */
    private object RequestLogInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response? {
            val request = chain.request()

            val entry = RequestLogEntry()
            entry.url = request.url().toString()
            entry.startTimeUTC = System.currentTimeMillis()

            logger.debug("Making request: %s", entry.url)

            var response: Response? = null
            var e: IOException? = null
            // The failure is caught rather than propagated so the log entry can still record it.
            try {
                response = chain.proceed(request)
            } catch (ex: IOException) {
                e = ex
            }


            if (entry.isFlipboardApiRequest()) {
                // The URL is listed as in flight only while the entry is being filled in, after
                // the response has already arrived.
                inFlightApiUrls.add(entry.url)

                try {
                    entry.flJobId = getJobId(response)
                    entry.httpMethod = request.method()
                    if (e != null) {
                        entry.response = android.support.v4.util.ArrayMap<String, Any>()
                        entry.response.put("exception", e)
                    } else {
                        // When e is null, proceed returned normally, so response was assigned
                        // above.
                        val nonNullResponse = response!!
                        entry.statusCode = nonNullResponse.code()
                        // A peeked copy, so the caller still gets the whole body.
                        val body = nonNullResponse.peekBody(Long.MAX_VALUE)
                        // peekBody buffers the whole body in memory, so this size is the byte
                        // count as received, before any decompression below.
                        entry.responseSizeBytes = body.contentLength()

                        var input = body.byteStream()
                        //check for encoding to see if we've been returned a gzipped response
                        val encoding = nonNullResponse.header("Content-Encoding")
                        // Unlike openResponseStream, an unknown encoding is not an error here; the
                        // bytes are parsed as they are, and any parse failure lands in the catch
                        // below.
                        if (encoding != null) {
                            //possible encodings are gzip and deflate
                            if (encoding.equals("gzip", ignoreCase = true)) {
                                input = GZIPInputStream(input)
                            } else if (encoding.equals("deflate", ignoreCase = true)) {
                                input = InflaterInputStream(input)
                            }
                        }
                        // Feed update responses are read as a sequence of map items and collected
                        // into a list under streamed; every other API response is parsed as one
                        // JSON object.
                        if (entry.url.contains("updateFeed")) {
                            val items = JsonParser.parseStream(input, MutableMap::class.java)
                            try {
                                //parse json and add to a list
                                val list = ArrayList<Any>()
                                while (items.hasNext()) {
                                    list.add(items.next())
                                }
                                entry.response = android.support.v4.util.ArrayMap<String, Any>()
                                entry.response.put("streamed", list)
                            } catch (ex: OutOfMemoryError) {
                                Logger.main.error("Out of memory parsing network request response for debugging, %s", ex)
                                ex.printStackTrace()
                                entry.response = android.support.v4.util.ArrayMap<String, Any>()
                                entry.response.put("client-side error", "out of memory while parsing for this log entry")
                            } finally {
                                // Closes the item stream whether the loop finished or failed.
                                items.close()
                            }

                        } else {
                            entry.response = JsonParser.parse(input, MutableMap::class.java)
                        }
                    }
                } catch (ex: Exception) {
                    // Any parse error is written into the entry as a client-side error; the
                    // request itself still succeeds.
                    ex.printStackTrace()
                    Logger.main.debug("Request was: " + entry.url)
                    entry.response = android.support.v4.util.ArrayMap<String, Any>()
                    entry.response.put("client-side error", ex.message)
                }

                // The entry is marked finished and stored before the in-flight mark is removed.
                entry.finished = true
                RequestLogStore.add(entry)
                inFlightApiUrls.remove(entry.url)
            }

            // Rethrown after logging so callers see the same failure they would without this
            // interceptor.
            if (e != null) {
                throw e
            }

            return response
        }
    }

    /**
     * Setting Accept-Encoding by hand stops OkHttp from decompressing transparently, so responses
     * keep their Content-Encoding header and compressed body; readers must go through
     * openResponseStream.
     */
    fun newRequestBuilder(): Request.Builder {
        val builder = Request.Builder()
        builder.header("Accept-Encoding", "gzip, deflate")
        return builder
    }

    // </editor-fold>

    /**
     * Open an [InputStream] for a [Response]
     * and wrap it with necessary decoding.
     */
    @Throws(IOException::class)
    fun openResponseStream(response: Response?): InputStream {
        if (warnOnMainThread) {
            if (AppManager.isMainThread()) {
                Logger.main.warning(IOException("warning: opening connection on UI thread"))
            }
        }
        // Checked before touching the response, so a disabled network fails with
        // NetworkUnavailableException even when a response already exists.
        if (!isNetworkEnabled) {
            throw NetworkUnavailableException()
        }
        if (response == null) {
            throw IOException("null response")
        }
        val body = response.body() ?: throw IOException("null response entity")

        logger.debug("request input %s", response.request().url().toString())
        var input: InputStream = body.byteStream()
        //check for encoding to see if we've been returned a gzipped response
        val encoding = response.header("Content-Encoding")
        // No header means an uncompressed body; gzip and deflate get wrapping streams and anything
        // else is rejected. The caller owns the returned stream and must close it.
        if (encoding != null) {
            //possible encodings are gzip and deflate, throw an error for any other ones
            if (encoding.equals("gzip", ignoreCase = true)) {
                input = GZIPInputStream(input)
            } else if (encoding.equals("deflate", ignoreCase = true)) {
                input = InflaterInputStream(input)
            } else {
                throw IOException("unknown content encoding: " + encoding)
            }
        }

        return input
    }

    /**
     * Return the [Logger] used by this class.
     */
    fun getLogRoot(): Logger = logger

    /**
     * Base for network errors; as an IOException it is caught by the same handlers as other I/O
     * failures.
     */
    open class NetworkException : IOException {

        constructor(message: String) : super(message)
    }

    /**
     * Thrown when a network is required and we don't have one available.
     */
    class NetworkUnavailableException : NetworkException(AppInfo.getInstance().getString(R.string.network_not_available))

    /**
     * Reads the FL-JOB-ID response header; returns null when there is no response or the header is
     * absent.
     */
    fun getJobId(response: Response?): String? {
        return if (response == null) null else response.header("FL-JOB-ID")
    }

    /**
     * Builds a 10-character id: the prefix a- followed by eight characters drawn from the 36
     * lowercase letters and digits, for example a-k3x9q0zb. Synchronized so concurrent callers use
     * random one at a time.
     */
    @Synchronized
    fun generateJobId(): String {
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        val keyStringBuilder = StringBuilder(10)
        keyStringBuilder.append("a-")
        for (i in 0..7) {
            keyStringBuilder.append(chars[random.nextInt(chars.length)])
        }
        return keyStringBuilder.toString()
    }

    /**
     * Declared after the init block, which works because only generateJobId reads it, and that
     * runs after the object is fully initialized.
     */
    private val random = Random()
    /**
     * Stored mobile-data preference values that mobileDataSetting is compared against.
     */
    private const val DISABLED = "disabled"
    private const val ONDEMAND = "ondemand"
    private const val ONDEMAND_VIDEO_ONLY = "ondemand_video_only"

    /**
     * Registers the connectivity receiver with the app's [context]; the app does it at start.
     */
    fun registerConnectivityReceiver(context: Context) {
        // Register network connectivity change observer
        val intentFilter = IntentFilter()
        // Each call registers a new receiver instance, so calling this more than once makes every
        // broadcast processed several times.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(ConnectivityReceiver(), intentFilter)
    }
}
