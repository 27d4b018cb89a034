/*
 * Supplies the parts that UsageManager needs from the app: the version, the product type, the
 * endpoint URL and the network state, plus how lists of events are read from and written to
 * streams as JSON.
 */
package flipboard.usage

import android.content.Context
import flipboard.app.AppInfo
import flipboard.io.NetworkManager
import flipboard.json.JsonParser
import flipboard.service.FlapClient
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import java.io.InputStream
import java.io.OutputStream

/** The app's usage manager: events go as JSON to the API server's usage endpoint over the app's client. */
class FlipboardUsageManager(context: Context) : UsageManager(context, NetworkManager.client) {

    override val version: String
        get() = AppInfo.getAppVersion()

    override val productType = UsageEvent.ProductType.flipboard

    override val usageUrl: String
        get() = FlapClient.client.baseUrl().trimEnd('/') + "/v1/usage"

    override val isNetworkAvailable: Boolean
        get() = NetworkManager.isOnline

    override fun readValues(input: InputStream): List<UsageEvent> {
        val events = ArrayList<UsageEvent>()
        // Parses events one by one into the list; use closes the parser when the loop ends or
        // throws.
        JsonParser.parseStream(input, UsageEvent::class.java).use { stream ->
            while (stream.hasNext()) events.add(stream.next())
        }
        return events
    }

    override fun serialize(value: Any): String = JsonParser.toJson(value)

    override fun serialize(value: Any, stream: OutputStream) {
        // Writes the whole JSON text as UTF-8 bytes; the stream is neither flushed nor closed
        // here.
        stream.write(JsonParser.toJson(value).toByteArray(Charsets.UTF_8))
    }
}
