package flipboard.io

import flipboard.model.RequestLogEntry

/** Placeholder in the settings branch only: the requests logged so far (the io area writes this). */
object RequestLogStore {
    private val entries = ArrayList<RequestLogEntry>()

    @JvmStatic
    fun add(entry: RequestLogEntry) = synchronized(entries) { entries.add(entry) }

    @JvmStatic
    fun getEntries(): List<RequestLogEntry> = synchronized(entries) { ArrayList(entries) }
}
