package flipboard.util

/** The native-ad settings: how often Facebook may be asked for an ad, and the DFP full-size asset. */
object NativeAdSettings {
    /** Before the first request: far enough back that the first request is never refused. */
    private var lastFacebookAdRequestTime = -facebookAdRequestInterval() - 1

    @JvmStatic
    fun lastFacebookAdRequestTime(): Long = lastFacebookAdRequestTime

    @JvmStatic
    fun setLastFacebookAdRequestTime(time: Long) {
        lastFacebookAdRequestTime = time
    }

    /** At most one Facebook request a minute. */
    @JvmStatic
    fun facebookAdRequestInterval(): Long = 60_000L

    /** The DFP template asset that holds the ad's full-size image. */
    @JvmStatic
    fun fullSizeImageAssetId(): String = "fullSizeImage"
}
