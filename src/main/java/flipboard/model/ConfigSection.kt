package flipboard.model

/** A section as the server's configuration names it, e.g. a recommended profile to follow. */
class ConfigSection {
    var remoteid: Any? = null
    var title: String? = null
    var description: String? = null
    var imageURL: String? = null
    var feedType: String? = null
}
