package flipboard.model

import android.graphics.drawable.Drawable
import com.google.gson.annotations.SerializedName

/**
 * An ad that the server puts into a section's feed: a first-party ad carries its item; a third-party
 * network ad (Facebook, DFP) carries the ids to request it with.
 */
class Ad {
    var ad_id: String? = null
    var ad_type: String? = null
    /** Where among the section's items the ad goes. */
    var position = 0
    var item: FeedItem? = null
    var placement_id: String? = null
    var dfp_unit_id: String? = null
    var dfp_template_id: String? = null
    var click_value: String? = null
    var click_tracking_urls: List<String>? = null
    var impression_tracking_urls: List<String>? = null
    var assets: List<Asset> = emptyList()
    @SerializedName("metric_values")
    var metricValues: MetricValues? = null
    @Transient
    var dfpAd: com.google.android.gms.ads.formats.NativeCustomTemplateAd? = null

    /** An entry that stands for "no ad here". */
    fun isNoAd(): Boolean = ad_type == TYPE_NO_AD

    fun isValid(): Boolean = !isNoAd() && item?.type != null

    /** Every type but the first-party ones comes from an ad network. */
    val isThirdPartyNetworkAd: Boolean
        get() = ad_type != null && ad_type != TYPE_NATIVE && ad_type != TYPE_FULL_PAGE

    class Asset {
        var dfp_asset_id: String? = null
        var width = 0
        var height = 0
        var allowLetterbox = false
        var hot_spots: List<HotSpot> = emptyList()
        @Transient
        var drawable: Drawable? = null
    }

    class HotSpot {
        var click_url: String? = null
        var click_value: String? = null
        var width = 0
        var height = 0
    }

    /** The tracking values the item views send on their metrics. */
    class MetricValues {
        @JvmField
        var tap_to_expand: String? = null
        @JvmField
        var viewed: String? = null
        @JvmField
        var playback_percent_25: String? = null
    }

    companion object {
        const val TYPE_NO_AD = "no_ad"
        const val TYPE_NATIVE = "native"
        const val TYPE_FULL_PAGE = "full-page"
    }
}
