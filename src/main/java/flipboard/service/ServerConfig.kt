package flipboard.service

object ServerConfig {
    /** The server's settings the app reads. */
    class Config {
        @JvmField
        var AppRatingURL: String = "market://details?id=flipboard.app"
    }

    private val config = Config()

    @JvmStatic
    fun getConfig(): Config = config
}
