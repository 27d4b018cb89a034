package flipboard.service

/** A service account of the user: the app's own ("flipboard") or a signed-in service. */
class Account {
    var service: String = "flipboard"
    var name: String? = null
    @JvmField
    var profile: Profile = Profile()

    class Profile {
        var screenname: String? = null
        var email: String? = null
        var image: String? = null
    }

    fun displayName(): String? = name

    fun isReadLaterService(): Boolean = service in READ_LATER_SERVICES

    companion object {
        val READ_LATER_SERVICES = setOf("pocket", "instapaper", "readability")
    }
}
