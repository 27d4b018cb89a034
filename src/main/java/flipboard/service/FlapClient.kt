package flipboard.service

import flipboard.json.JsonParser
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import rx.Observable
import java.io.IOException

/**
 * The app's client of its API server. The base URL is the `server_baseurl` preference (the
 * settings' API host picker writes it); the host below is only the default.
 */
class FlapClient private constructor() {

    var httpClient: OkHttpClient = OkHttpClient()

    fun baseUrl(): String =
        FlipboardManager.instance.prefs.getString(PREF_BASE_URL, null) ?: DEFAULT_BASE_URL

    /** GETs [path] with [params] and the user's session, and parses the answer as [type]. */
    fun <T> get(path: String, type: Class<T>, vararg params: Pair<String, Any?>): Observable<T> =
        call(type) { url -> Request.Builder().url(url(path, params)).build() }

    /** POSTs [params] as a form to [path] with the user's session. */
    fun <T> post(path: String, type: Class<T>, vararg params: Pair<String, Any?>): Observable<T> =
        call(type) {
            val form = FormBody.Builder()
            params.forEach { (k, v) -> if (v != null) form.add(k, v.toString()) }
            Request.Builder().url(url(path, emptyArray())).post(form.build()).build()
        }

    private fun url(path: String, params: Array<out Pair<String, Any?>>): HttpUrl {
        val builder = HttpUrl.get(baseUrl().trimEnd('/') + path).newBuilder()
        FlipboardManager.instance.currentUser.session?.let { builder.addQueryParameter("session", it) }
        params.forEach { (k, v) -> if (v != null) builder.addQueryParameter(k, v.toString()) }
        return builder.build()
    }

    private fun <T> call(type: Class<T>, request: (Unit) -> Request): Observable<T> = Observable.fromCallable {
        httpClient.newCall(request(Unit)).execute().use { response ->
            val body = response.body()?.string() ?: ""
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()}: $body")
            JsonParser.fromJson(body, type)
        }
    }

    companion object {
        const val PREF_BASE_URL = "server_baseurl"
        const val DEFAULT_BASE_URL = "https://api.service.example"

        @JvmStatic
        val client = FlapClient()
    }

    // The item overflow menu's calls (SectionItemMenu, ActivityClickTracker); each answers the
    // server's {"success": ...} object.

    fun like(socialId: String, sectionId: String?): Observable<Map<*, *>> =
        post("/v1/social/like", Map::class.java, "oid" to socialId, "section" to sectionId)

    fun unlike(socialId: String, sectionId: String?): Observable<Map<*, *>> =
        post("/v1/social/unlike", Map::class.java, "oid" to socialId, "section" to sectionId)

    /** Tells the server the user wants less of [id] (a domain for "url", a topic for "topic"). */
    fun negativePreferences(type: String, id: String?, sectionId: String, timestamp: Long, undo: Boolean): Observable<Map<*, *>> =
        post("/v1/social/negativePreferences", Map::class.java,
                "type" to type, "id" to id, "section" to sectionId, "timestamp" to timestamp, "undo" to undo)

    fun flagItem(socialId: String?, sectionId: String?, url: String?, type: String): Observable<Map<*, *>> =
        post("/v1/social/flagItem", Map::class.java, "oid" to socialId, "section" to sectionId, "url" to url, "type" to type)

    fun muteDomain(domain: String): Observable<Map<*, *>> =
        post("/v1/social/mute", Map::class.java, "domain" to domain)

    fun saveForLater(service: String, url: String?): Observable<Map<*, *>> =
        post("/v1/social/readLater", Map::class.java, "service" to service, "url" to url)

    fun magazines(): Observable<Magazines> = get("/v1/curator/magazines", Magazines::class.java)

    fun addToMagazine(magazineId: String, itemId: String?, url: String?): Observable<Map<*, *>> =
        post("/v1/curator/addItem", Map::class.java, "magazine" to magazineId, "oid" to itemId, "url" to url)

    fun removeFromMagazine(magazineId: String, itemId: String?): Observable<Map<*, *>> =
        post("/v1/curator/removeItem", Map::class.java, "magazine" to magazineId, "oid" to itemId)

    fun promoteToCover(magazineId: String, itemId: String?): Observable<Map<*, *>> =
        post("/v1/curator/promoteToCover", Map::class.java, "magazine" to magazineId, "oid" to itemId)

    /** The user's magazines, as the curator endpoint lists them. */
    class Magazines {
        var magazines: List<flipboard.model.TocSection> = emptyList()
    }
}
