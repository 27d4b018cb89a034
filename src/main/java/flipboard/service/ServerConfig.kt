package flipboard.service

/**
 * The server's configuration for the app. (Settings branch: only the members the settings screen
 * reads; the io area writes this class.)
 */
object ServerConfig {
    class Config {
        /** The push notification types the user can switch on and off. */
        @JvmField
        var PushNotificationSettings: List<String>? = null
        @JvmField
        var FeedTemplateHTMLURLString: String? = null
    }

    private val config = Config()

    @JvmStatic
    fun getConfig(): Config = config
}
