package flipboard.gui.section

import flipboard.model.FeedItem

/** Remembers the items of a section screen already logged as seen, so each is logged once. */
class SectionViewUsageTracker {
    val trackedItems: MutableSet<FeedItem> = HashSet()
}
