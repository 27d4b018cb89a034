/*
 * Shows a topic link's title in upper case and keeps the link for the host to read; bind uses only
 * the link.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section

/** The topic of an item, shown as a tag. */
class TopicTagView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs) {

    var topicLink: FeedSectionLink? = null
        private set

    fun bind(section: Section, item: FeedItem, link: FeedSectionLink) {
        topicLink = link
        // A null title leaves the view empty.
        text = link.title?.toUpperCase()
    }
}
