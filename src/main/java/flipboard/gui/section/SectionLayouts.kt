package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate

/**
 * The page templates a device offers and the pages a section's items make with them: a post fills
 * a page; two posts with portrait images share a page side by side when the device is wide enough
 * for two narrow columns; a group is a numbered list on its own page; a section link and the
 * rate-me card each fill a page, as does the follow-discovery card; a native ad shows its post.
 */
object SectionLayouts {
    val SINGLE = SectionPageTemplate("single", 1)
    val TWO_NARROW = SectionPageTemplate("two_narrow", 2)
    val LIST = SectionPageTemplate("list", 0)
    val SECTION_LINK = SectionPageTemplate("section_link", 1)
    val RATE_ME = SectionPageTemplate("rate_me", 1)
    val FOLLOW_DISCOVERY = SectionPageTemplate("follow_discovery", 1)

    /** Each narrow column needs this many dp. */
    const val NARROW_COLUMN_DP = 150

    /** A page: its template and its items. */
    class Page(val template: SectionPageTemplate, val items: List<FeedItem>)

    /** The templates for a device of [widthDp] by [heightDp]. */
    @JvmStatic
    fun getTemplates(widthDp: Int, heightDp: Int): List<SectionPageTemplate> =
            if (widthDp >= 2 * NARROW_COLUMN_DP) listOf(SINGLE, TWO_NARROW, LIST, SECTION_LINK, RATE_ME)
            else listOf(SINGLE, LIST, SECTION_LINK, RATE_ME)

    @JvmStatic
    fun paginate(items: List<FeedItem>, templates: List<SectionPageTemplate>): List<Page> {
        val pages = ArrayList<Page>()
        var i = 0
        while (i < items.size) {
            val item = items[i]
            val next = items.getOrNull(i + 1)
            when {
                item.isRateMe -> pages.add(Page(RATE_ME, listOf(item)))
                item.isFollowDiscovery -> pages.add(Page(FOLLOW_DISCOVERY, listOf(item)))
                item.type == FeedItem.TYPE_NATIVE_AD && item.primaryItem.isPost -> pages.add(Page(SINGLE, listOf(item.primaryItem)))
                item.isSectionLink -> pages.add(Page(SECTION_LINK, listOf(item)))
                item.isGroup -> if (!item.items.isNullOrEmpty()) pages.add(Page(LIST, item.items))
                item.isPost && next != null && next.isPost && isNarrow(item) && isNarrow(next) && TWO_NARROW in templates -> {
                    pages.add(Page(TWO_NARROW, listOf(item, next)))
                    i++
                }
                item.isPost -> pages.add(Page(SINGLE, listOf(item)))
            }
            i++
        }
        return pages
    }

    private fun isNarrow(item: FeedItem): Boolean = item.hasImage() && item.availableImage.aspectRatio() < 1f
}
