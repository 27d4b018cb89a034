package flipboard.analytics

/** The analytics experiment values chosen for this run. */
object Analytics {
    /** Where the follow-discovery list is inserted. */
    @JvmStatic
    var followDiscoveryInsert: String = AnalyticsConstants.FOLLOW_DISCOVERY_INSERT_DEFAULT
}
