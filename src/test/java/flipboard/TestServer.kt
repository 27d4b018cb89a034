package flipboard

import flipboard.server.ApiServer
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import java.io.File

/** Starts the API server replacement on a free 127.0.0.1 port and points the app at it. */
object TestServer {
    fun start(dataFile: File = File("stubs/data/content.json")): ApiServer {
        val server = ApiServer(dataFile).start(0)
        FlipboardManager.instance.prefs.edit().putString(FlapClient.PREF_BASE_URL, server.baseUrl()).commit()
        return server
    }
}
