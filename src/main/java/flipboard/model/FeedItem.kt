package flipboard.model

import flipboard.service.User

/** One item of a section's feed, as the server sends it. */
class FeedItem {
    var id: String? = null
    var type: String? = null
    var title: String? = null
    var description: String? = null
    var strippedExcerptText: String? = null
    var authorDisplayName: String? = null
    var authorUsername: String? = null
    var callToActionText: String? = null
    var sourceURL: String? = null
    var socialId: String? = null
    var service: String? = null
    var displayStyle: String? = null
    var image: Image? = null
    var commentCount: Int = 0
    var refersTo: FeedItem? = null
    var items: List<FeedItem>? = null
    var relatedTopics: List<FeedSectionLink> = emptyList()
    var isLiked = false
    var canLike = true
    var canShare = true
    var canShareLink = true
    var canReply = true
    var hideCaretIcon = false
    @Transient
    var flintAd: Ad? = null
    @Transient
    var facebookNativeAd: com.facebook.ads.NativeAd? = null

    /** The item the actions apply to: the item a wrapper (native ad, status) refers to, else this one. */
    val primaryItem: FeedItem
        get() = refersTo ?: this

    /** The item a like goes to, when the server lets the user like it. */
    val itemForFlipboardLike: FeedItem?
        get() = primaryItem.takeIf { it.canLike && it.socialId != null }

    val sourceDomain: String?
        get() = sourceURL?.let { okhttp3.HttpUrl.parse(it)?.host() }

    val largestUrl: String?
        get() = primaryItem.image?.largestUrl

    val isStoryBoard: Boolean
        get() = type == TYPE_STORYBOARD

    val isGroup: Boolean
        get() = type == TYPE_GROUP

    val isVideoAd: Boolean
        get() = flintAd != null && primaryItem.type == TYPE_VIDEO

    /** The tracking values of the ad the item shows, for the item views' metrics and clicks. */
    val metricValues: Ad.MetricValues?
        get() = flintAd?.metricValues

    val clickValue: String?
        get() = flintAd?.click_value

    val clickTrackingUrls: List<String>?
        get() = flintAd?.click_tracking_urls

    fun getIdString(): String? = id

    fun canShareUrl(): Boolean = primaryItem.canShare && primaryItem.sourceURL != null

    fun canSaveImage(): Boolean = largestUrl != null

    fun isAuthor(user: User): Boolean =
        primaryItem.authorUsername != null && primaryItem.authorUsername == user.getAccount("flipboard")?.profile?.screenname

    companion object {
        const val TYPE_NATIVE_AD = "nativeAd"
        const val TYPE_STORYBOARD = "storyboard"
        const val TYPE_GROUP = "group"
        const val TYPE_VIDEO = "video"
    }
}
