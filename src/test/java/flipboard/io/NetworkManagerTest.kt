/*
 * Robolectric tests drive the shared NetworkManager through fake connectivity broadcasts, direct
 * connection-state updates, the mobile-data preference, hand-built OkHttp responses and a local
 * test server started for each test. NetworkManager and AppSettings live for the whole process, so
 * whatever a test changes carries into the next test unless it is undone. For that reason tearDown
 * clears the mobile-data choice, goes back online on wifi and turns off paused enforcement before
 * it stops the server. Observers are removed in finally blocks for the same reason.
 */
package flipboard.io

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import flipboard.TestServer
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.server.ApiServer
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.toolbox.ConnectivityObserver
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import rx.Observable
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream

/** Network state, the data-use setting, response decoding and the shared client. */
@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {
    /**
     * Application context, used to reach the connectivity service, send broadcasts and resolve the
     * string resource that the unavailable-network error must match.
     */
    private val app = AppInfo.getInstance()
    /**
     * Assigned in setUp before every test and stopped in tearDown.
     */
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = TestServer.start()
    }

    @After
    fun tearDown() {
        NetworkManager.setMobileData(null)
        // Back to connected on wifi, which is the state the other tests and files start from; as
        // in every call in these tests, the second argument is false.
        NetworkManager.updateConnectionState(true, false, true)
        AppSettings.getSettings().EnforceNetworkPaused = false
        server.stop()
    }

    /**
     * Sets the shadow ConnectivityManager's active network, then sends CONNECTIVITY_ACTION; idling
     * the main looper runs the receiver, so NetworkManager's state is updated before the caller
     * asserts.
     */
    private fun broadcast(type: Int, connected: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Both the detailed and the plain state follow connected, and type chooses wifi or mobile.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun connectivityBroadcastsUpdateStateAndObserversHearOnlyChanges() {
        val heard = mutableListOf<Pair<Boolean, Boolean>>()
        // Records each (online, wifi) pair that NetworkManager reports.
        val observer = ConnectivityObserver<NetworkManager, Boolean, Boolean> { _, online, wifi -> heard += online to wifi }
        NetworkManager.addConnectivityObserver(observer)
        try {
            broadcast(ConnectivityManager.TYPE_WIFI, true)
            assertTrue(NetworkManager.isWifi && NetworkManager.isOnline)
            broadcast(ConnectivityManager.TYPE_MOBILE, false)
            assertFalse(NetworkManager.isOnline)
            // A second identical disconnected broadcast must add nothing to heard, which is how
            // the test shows that observers hear only changes.
            broadcast(ConnectivityManager.TYPE_MOBILE, false)
            broadcast(ConnectivityManager.TYPE_MOBILE, true)
            assertTrue(NetworkManager.isOnline && !NetworkManager.isWifi)
            NetworkManager.pause()
            // The second pause does not change the state, so it reports nothing.
            NetworkManager.pause()
            assertFalse(NetworkManager.isOnline)
            NetworkManager.unpause()
            // Traced: wifi up gives (true,true), mobile down (false,false), the repeat nothing,
            // mobile up (true,false), the two pauses (false,false) once, unpause (true,false).
            // takeLast(4) skips the wifi entry and any entries left from earlier tests.
            assertEquals(listOf(false to false, true to false, false to false, true to false), heard.takeLast(4))
        } finally {
            // NetworkManager outlives the test, so a leftover observer would keep collecting in
            // later tests.
            NetworkManager.removeConnectivityObserver(observer)
        }
    }

    @Test
    fun mobileDataSettingGatesTheNetwork() {
        val prefs = FlipboardManager.instance.prefs
        NetworkManager.updateConnectionState(true, false, false) // on mobile data
        // Stored under the mobile_data key; on mobile data this turns both isNetworkEnabled and
        // isOnline off.
        NetworkManager.setMobileData("disabled")
        assertEquals("disabled", prefs.getString("mobile_data", null))
        assertFalse(NetworkManager.isNetworkEnabled || NetworkManager.isOnline)
        try {
            // While the network is disabled, opening a response stream throws before the body is
            // read, and the exception carries the localized not-available message.
            NetworkManager.openResponseStream(response(null, "x".toByteArray()))
            fail()
        } catch (e: NetworkManager.NetworkUnavailableException) {
            assertEquals(app.getString(R.string.network_not_available), e.message)
        }
        NetworkManager.updateConnectionState(true, false, true) // wifi is still allowed
        assertTrue(NetworkManager.isOnline)

        NetworkManager.updateConnectionState(true, false, false)
        NetworkManager.setMobileData("ondemand")
        assertTrue(NetworkManager.isOnDemandMobile)
        // Setting the default value removes the key instead of writing it, and on-demand mode
        // ends.
        NetworkManager.setMobileData("ondemand_video_only") // the default is not stored
        assertFalse(prefs.contains("mobile_data") || NetworkManager.isOnDemandMobile)
        assertTrue(NetworkManager.isNetworkEnabled)

        // The telephonyManager field is private, so reflection is used to get the instance whose
        // shadow can report a network type.
        val tm = NetworkManager::class.java.getDeclaredField("telephonyManager").apply { isAccessible = true }.get(NetworkManager) as TelephonyManager
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_HSUPA)
        // The name is the lower-case form of the telephony network type.
        assertEquals("hsupa", NetworkManager.getNetworkTypeName())
    }

    /**
     * Builds a 200 response for a fixed local URL, and adds Content-Encoding only when encoding is
     * not null; the body bytes are passed through as given, so callers must encode them first.
     */
    private fun response(encoding: String?, body: ByteArray): Response = Response.Builder()
            .request(Request.Builder().url("http://127.0.0.1/x").build()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .apply { if (encoding != null) header("Content-Encoding", encoding) }
            .body(ResponseBody.create(MediaType.parse("text/plain"), body)).build()

    @Test
    fun openResponseStreamDecodesGzipAndDeflateAndRefusesOthers() {
        val text = "hello, reader"
        // use closes the GZIP stream inside also, which writes the trailer before toByteArray
        // runs; read before the close, the data would be cut short.
        val gzip = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray()
        // DeflaterOutputStream with its default Deflater writes zlib-wrapped data, and the deflate
        // branch must read that format.
        val deflate = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray()
        assertEquals(text, NetworkManager.openResponseStream(response("gzip", gzip)).reader().readText())
        assertEquals(text, NetworkManager.openResponseStream(response("deflate", deflate)).reader().readText())
        try {
            // Any encoding other than gzip or deflate is refused with an IOException that names
            // the encoding.
            NetworkManager.openResponseStream(response("br", text.toByteArray()))
            fail()
        } catch (e: IOException) {
            assertEquals("unknown content encoding: br", e.message)
        }
    }

    @Test
    fun pausedClientLetsOnlyCountedRequestsThrough() {
        // With enforcement on, pausing blocks requests at the client instead of only changing
        // isOnline.
        AppSettings.getSettings().EnforceNetworkPaused = true
        NetworkManager.pause()
        // fromCallable is cold, so every toBlocking call below runs a new request.
        val call = Observable.fromCallable {
            NetworkManager.client.newCall(Request.Builder().url(server.baseUrl() + "/v1/static/config.json").build()).execute().use { it.code() }
        }
        try {
            call.toBlocking().first()
            fail()
        } catch (e: RuntimeException) {
            // toBlocking wraps the client's checked exception in a RuntimeException, so the
            // message is on the cause.
            assertEquals("Network is paused", e.cause?.message)
        }
        // countRequests lets a request through even while enforcement and pause are both on.
        assertEquals(200, call.compose(NetworkManager.countRequests("test")).toBlocking().first())
        NetworkManager.unpause()
        AppSettings.getSettings().EnforceNetworkPaused = false
        assertEquals(200, call.toBlocking().first())
        // The counter goes back to zero once the counted request has finished.
        assertEquals(0, NetworkManager.requestCount.get())
    }

    @Test
    fun requestLogKeepsTheAnswerAndLeavesTheBodyToTheCaller() {
        // RequestLogInterceptor is a nested Kotlin object, so its single instance is read from the
        // static INSTANCE field.
        val interceptor = Class.forName("flipboard.io.NetworkManager\$RequestLogInterceptor").getField("INSTANCE").get(null) as okhttp3.Interceptor
        // newBuilder adds the interceptor only to this derived client and leaves the shared client
        // unchanged.
        val client = NetworkManager.client.newBuilder().addInterceptor(interceptor).build()
        // The caller reads the body after the interceptor has logged it, so logging must not use
        // the body up.
        val body = client.newCall(Request.Builder().url(server.baseUrl() + "/v1/static/config.json").build()).execute().use { it.body()!!.string() }
        assertTrue(body.contains("adblock-hosts.txt"))
        val entry = RequestLogStore.entries().last()
        assertEquals(200, entry.statusCode)
        assertEquals("adblock-hosts.txt", entry.response["AdBlockListUrl"])
        // The entry is marked finished and no API URL is still counted as in flight.
        assertTrue(entry.finished && NetworkManager.inFlightApiUrls.isEmpty())
    }

    @Test
    fun cookiesAreKeptOnlyForTheTrustedHosts() {
        // Cookies from the local address are dropped, while those from the trusted API host are
        // stored and sent back.
        val jar = TrustedHostCookieJar()
        val local = HttpUrl.get("http://127.0.0.1:8080/v1/users")
        jar.saveFromResponse(local, listOf(Cookie.parse(local, "sid=1")!!))
        assertTrue(jar.loadForRequest(local).isEmpty())
        val trusted = HttpUrl.get("https://api.service.example/v1/users")
        jar.saveFromResponse(trusted, listOf(Cookie.parse(trusted, "sid=2")!!))
        // A cookie's toString adds attributes after a semicolon, so only the name=value part is
        // compared.
        assertEquals("sid=2", jar.loadForRequest(trusted).single().toString().substringBefore(';'))
    }
}
