package flipboard.analytics

/** Values the analytics experiments use. */
object AnalyticsConstants {
    /** The follow-discovery insert used when no experiment value is chosen. */
    const val FOLLOW_DISCOVERY_INSERT_DEFAULT = "default"

    /** When set, the follow-discovery list replaces the sections the user already follows. */
    @JvmField
    var followDiscoveryReplaceFollowed = false
}
