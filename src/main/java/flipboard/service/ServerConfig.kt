package flipboard.service

import flipboard.model.ConfigSetting

/** The server's config: the same settings as [AppSettings]. */
object ServerConfig {
    @JvmStatic
    fun getConfig(): ConfigSetting = AppSettings.getSettings()
}
