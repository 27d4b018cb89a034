package flipboard.service

/** Settings the server gives the app. */
class AppSettings {

    /** The page that helps with account problems. */
    @JvmField
    var AccountHelpURLString: String? = FlapClient.client.baseUrl().trimEnd('/') + "/help/account"

    companion object {
        @JvmStatic
        fun getSettings(): AppSettings = AppSettings()
    }
}
