package flipboard.analytics

/** Values and switches of the app's analytics experiments. */
object AnalyticsConstants {
    /** The follow-discovery insert used when no experiment value is chosen. */
    const val FOLLOW_DISCOVERY_INSERT_DEFAULT = "default"

    /** A followed row of the follow-discovery card is replaced by the next recommendation. */
    @JvmField
    var followDiscoveryReplaceFollowed = true
}
