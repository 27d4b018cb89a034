package flipboard.service

import flipboard.io.AdBlocker
import flipboard.model.ConfigSetting
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.subscribeOnIo

/** The app's settings from the server's config (defaults until it arrives). */
object AppSettings {

    @Volatile
    private var settings = ConfigSetting()

    /** The settings; the account help page, unless the config names one, is the API host's. */
    @JvmStatic
    fun getSettings(): ConfigSetting = settings.also {
        if (it.AccountHelpURLString == null) it.AccountHelpURLString = FlapClient.client.baseUrl().trimEnd('/') + "/help/account"
    }

    /** Fetches the config; once it arrives it replaces the settings and the ad block list follows it. */
    @JvmStatic
    fun refresh() {
        FlapClient.client.getConfig().subscribeOnIo().subscribe(object : NoopSubscriber<ConfigSetting>() {
            override fun onNext(t: ConfigSetting) {
                settings = t
                AdBlocker.updateFromConfig(t)
            }

            override fun onError(e: Throwable) {
                AppManager.logMessage("Config not loaded: $e")
            }
        })
    }
}
