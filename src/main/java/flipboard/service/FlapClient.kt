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
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FlapResult
import flipboard.model.FollowRecommendationsResponse
import flipboard.model.SearchResponse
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

    /** Closes [session] on the server. */
    fun logout(session: String?): Observable<Map<*, *>> = post("/v1/flipboard/logout", Map::class.java, "session" to session)

    /** Sends the user's push notification settings (type to on/off). */
    fun updatePushSettings(settings: Map<String, Boolean>): Observable<Map<*, *>> =
        post("/v1/users/updateNotificationSettings", Map::class.java, "settings" to JsonParser.toJson(settings))

    /** The user's push notification settings as the server holds them. */
    fun getPushSettings(): Observable<Map<*, *>> = get("/v1/users/notificationSettings", Map::class.java)

    // Config and favourites

    fun getConfig(): Observable<flipboard.model.ConfigSetting> =
        get("/v1/static/config.json", flipboard.model.ConfigSetting::class.java)

    fun getFavorites(version: Int): Observable<flipboard.model.flapresponse.FavoritesResponse> =
        get("/v1/favorites/list", flipboard.model.flapresponse.FavoritesResponse::class.java, "version" to version)

    fun addFavorite(version: Int, remoteid: String, title: String?, imageUrl: String?): Observable<flipboard.model.flapresponse.AddFavoritesResponse> =
        post("/v1/favorites/add", flipboard.model.flapresponse.AddFavoritesResponse::class.java,
            "version" to version, "sectionid" to remoteid, "title" to title, "imageURL" to imageUrl)

    fun removeFavorites(version: Int, ids: List<String>): Observable<flipboard.model.flapresponse.FavoritesResponse> =
        post("/v1/favorites/remove", flipboard.model.flapresponse.FavoritesResponse::class.java,
            "version" to version, "sectionids" to ids.joinToString(","))

    fun moveFavorite(version: Int, from: Int, to: Int): Observable<flipboard.model.flapresponse.FavoritesResponse> =
        post("/v1/favorites/move", flipboard.model.flapresponse.FavoritesResponse::class.java,
            "version" to version, "from" to from, "to" to to)
    /** The boards made from [section], each with its topics and version. */
    fun boardsFor(section: Section): Observable<BoardsResponse> =
        get("/v1/curator/boardsFor", BoardsResponse::class.java, "sections" to section.meta.remoteid)

    /** The topics that can be added to a board made from the topic [rootTopicId]. */
    fun customizeBoard(rootTopicId: String?): Observable<BoardsResponse> =
        get("/v1/curator/customizeBoard", BoardsResponse::class.java, "topic" to rootTopicId)

    /** Adds and removes topics of a board; [version] is the board's version the change is based on. */
    fun updateBoardAddAndRemoveSections(boardId: String?, add: List<String?>?, remove: List<String?>?, version: Int): Observable<BoardsResponse> =
        post("/v1/curator/updateBoard", BoardsResponse::class.java, "boardId" to boardId, "version" to version,
            "add" to add?.joinToString(","), "remove" to remove?.joinToString(","))

    fun searchSections(query: String): Observable<SearchResponse> =
        get("/v1/social/sectionSearch", SearchResponse::class.java, "q" to query)

    fun followRecommendations(): Observable<FollowRecommendationsResponse> =
        get("/v1/social/followRecommendations", FollowRecommendationsResponse::class.java)

    fun follow(sectionId: String?, from: String?): Observable<FlapResult> =
        post("/v1/social/follow", FlapResult::class.java, "section" to sectionId, "from" to from)

    fun unfollow(sectionId: String?): Observable<FlapResult> =
        post("/v1/social/unfollow", FlapResult::class.java, "section" to sectionId)

    /** A page of [itemId]'s comments; [pageKey] null for the first. */
    fun commentary(itemId: String?, pageKey: String?): Observable<CommentaryResult> =
        get("/v1/social/comments", CommentaryResult::class.java, "oid" to itemId, "pageKey" to pageKey)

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

    /** One page of [sectionId]'s feed; a null [pageKey] asks for the first. */
    fun getFeed(sectionId: String, pageKey: String?): Observable<flipboard.model.flapresponse.FeedResponse> =
        get("/v1/users/updateFeed", flipboard.model.flapresponse.FeedResponse::class.java, "sections" to sectionId, "pageKey" to pageKey)

}
