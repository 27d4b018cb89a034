package flipboard.io

import flipboard.app.FlipboardApplication
import flipboard.json.JsonParser
import flipboard.model.FeedItem
import flipboard.service.Section
import java.io.File

/** Each section's items kept on disk, keyed by the section's remote id. */
object SectionCache {
    private val itemDir by lazy { File(FlipboardApplication.instance.cacheDir, "item-cache").apply { mkdirs() } }

    private fun file(remoteId: String) = File(itemDir, remoteId.replace('/', '_') + ".json")

    @JvmOverloads
    fun saveItemsToDisk(section: Section?, limitItems: Boolean = true) {
        if (section != null && !section.items.isEmpty()) {
            file(section.meta.remoteid).writeText(JsonParser.toJson(section.items.toTypedArray()))
        }
    }

    fun loadItems(section: Section?): List<FeedItem> {
        val file = if (section == null) null else file(section.meta.remoteid)
        return if (file == null || !file.exists()) emptyList() else JsonParser.fromJson(file.readText(), Array<FeedItem>::class.java).toList()
    }
}
