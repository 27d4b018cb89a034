package flipboard.io

import flipboard.model.RequestLogEntry

/** The latest requests of the app's HTTP client, for bug reports (newest last). */
object RequestLogStore {
    private const val MAX_ENTRIES = 100
    private val entries = ArrayDeque<RequestLogEntry>()

    @JvmStatic
    @Synchronized
    fun add(entry: RequestLogEntry) {
        entries.addLast(entry)
        while (entries.size > MAX_ENTRIES) entries.removeFirst()
    }

    @JvmStatic
    @Synchronized
    fun entries(): List<RequestLogEntry> = entries.toList()
}
