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

    /** One page of [sectionId]'s feed; a null [pageKey] asks for the first. */
    fun getFeed(sectionId: String, pageKey: String?): Observable<flipboard.model.flapresponse.FeedResponse> =
        get("/v1/users/updateFeed", flipboard.model.flapresponse.FeedResponse::class.java, "sections" to sectionId, "pageKey" to pageKey)

    fun follow(sectionId: String): Observable<flipboard.model.flapresponse.FlapObjectResult> =
        post("/v1/social/follow", flipboard.model.flapresponse.FlapObjectResult::class.java, "sectionid" to sectionId)

    fun unfollow(sectionId: String): Observable<flipboard.model.flapresponse.FlapObjectResult> =
        post("/v1/social/unfollow", flipboard.model.flapresponse.FlapObjectResult::class.java, "sectionid" to sectionId)

    /** The user's favourite sections, if the server holds a newer list than [version]. */
    fun getFavorites(version: Int): Observable<flipboard.model.flapresponse.FavoritesResponse> =
        get("/v1/social/favorites", flipboard.model.flapresponse.FavoritesResponse::class.java, "version" to version)
}
