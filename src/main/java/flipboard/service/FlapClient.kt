package flipboard.service

import flipboard.json.JsonParser
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.UserInfo
import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.model.flapresponse.CheckUsernameResponse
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

    // Accounts: sign-up, sign-in and the user's details; web-login authorisation; links.

    fun checkEmail(email: String): Observable<CheckEmailResponse> =
        get("/v1/flipboard/checkEmail", CheckEmailResponse::class.java, "email" to email)

    fun checkUsernameAvailability(username: String): Observable<CheckUsernameResponse> =
        get("/v1/flipboard/checkUsername", CheckUsernameResponse::class.java, "username" to username)

    fun createAccount(email: String, password: String): Observable<UserInfo> =
        post("/v1/flipboard/createAccount", UserInfo::class.java, "email" to email, "password" to password)

    fun login(username: String, password: String): Observable<UserInfo> =
        post("/v1/flipboard/login", UserInfo::class.java, "username" to username, "password" to password)

    fun loginWithToken(service: String, token: String, tokenSecret: String?): Observable<UserInfo> =
        post("/v1/flipboard/loginWithToken", UserInfo::class.java, "service" to service, "access_token" to token, "token_secret" to tokenSecret)

    fun updateUserDetails(name: String, image: String?, username: String): Observable<UserInfo> =
        post("/v1/flipboard/updateUserDetails", UserInfo::class.java, "name" to name, "image" to image, "username" to username)

    fun lengthenUrl(url: String): Observable<LengthenURLResponse> =
        get("/v1/flipboard/lengthenURL", LengthenURLResponse::class.java, "url" to url)

    fun authorizeToken(token: String?): Observable<FlapObjectResult<*>> =
        post("/v1/flipboard/authorizeToken", FlapObjectResult::class.java, "token" to token)
}
