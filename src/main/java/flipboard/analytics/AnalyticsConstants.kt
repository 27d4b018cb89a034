package flipboard.analytics

/** Switches of the app's analytics experiments. */
object AnalyticsConstants {
    /** A followed row of the follow-discovery card is replaced by the next recommendation. */
    @JvmField
    var followDiscoveryReplaceFollowed = true
}
