package flipboard.service

import flipboard.model.ConfigService

/** The services the app knows: the app's own, then those the server's config names. */
object ServiceRegistry {
    private val services: MutableList<ConfigService> = mutableListOf(ConfigService().apply { id = "flipboard"; name = "News Reader" })

    @JvmStatic
    fun getServices(): List<ConfigService> = services + AppSettings.getSettings().Services.orEmpty()

    /** The services that keep a read-later list. */
    @JvmStatic
    fun getReadLaterServices(): List<ConfigService> = getServices().filter { it.readLater }
}
