package flipboard.service

import flipboard.io.AdBlocker
import flipboard.model.ConfigSetting
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.subscribeOnIo

/** The app's settings from the server's config (defaults until it arrives). */
object AppSettings {

    @Volatile
    private var settings = ConfigSetting()

    @JvmStatic
    fun getSettings(): ConfigSetting = settings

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
