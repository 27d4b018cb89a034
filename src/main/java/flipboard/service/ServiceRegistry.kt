package flipboard.service

import flipboard.model.ConfigService

/** The services the app knows; the app's own service is always among them. */
object ServiceRegistry {
    private val services: MutableList<ConfigService> = mutableListOf(ConfigService().apply { id = "flipboard"; name = "News Reader" })

    @JvmStatic
    fun getServices(): List<ConfigService> = services

    /** The services that keep a read-later list. */
    @JvmStatic
    fun getReadLaterServices(): List<ConfigService> = services.filter { it.readLater }
}
