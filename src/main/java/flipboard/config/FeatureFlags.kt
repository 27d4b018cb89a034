package flipboard.config

/** Switches for features that are on or off in this build. */
object FeatureFlags {
    /** The home covers show the cover article's publisher. */
    @JvmField
    var showCoverPublisher = true
}
