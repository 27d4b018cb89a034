/*
 * A horizontal row filled from its inflated children. bind sets the title, topic tag and flip
 * button from an item and shows each one only when the item supplies it. setInverted recolors the
 * title and the tag.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.TopicTagView
import flipboard.model.FeedItem
import flipboard.service.Section

/** A one-line attribution at the bottom of a card: who posted it, its topic and a flip button. */
class AttributionSmall @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Set in onFinishInflate from the layout's children. Each is null if the layout has no such
     * child, and bind and setInverted then skip it.
     */
    @JvmField var titleTextView: TextView? = null
    @JvmField var topicTagView: TopicTagView? = null
    @JvmField var flipButton: View? = null
    /** True when the attribution shows who posted the item. */
    @JvmField var hasTitle = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        titleTextView = findViewById(R.id.attribution_title)
        topicTagView = findViewById(R.id.attribution_topic_tag)
        flipButton = findViewById(R.id.attribution_flip_button)
    }

    fun bind(section: Section, item: FeedItem) {
        // The author's name comes first. Without one, the publisher or source domain is used, so
        // an item with none of the three hides the title.
        val title = item.authorDisplayName ?: ItemDisplayUtil.getAttribution(item)
        hasTitle = !title.isNullOrEmpty()
        titleTextView?.text = title
        titleTextView?.visibility = if (hasTitle) View.VISIBLE else View.GONE
        val topic = item.topicSectionLink
        // The tag needs a topic link with a non-empty title. Otherwise it is hidden.
        if (topic != null && !topic.title.isNullOrEmpty()) {
            topicTagView?.bind(section, item, topic)
            topicTagView?.visibility = View.VISIBLE
        } else {
            topicTagView?.visibility = View.GONE
        }
        // The flip button shows only for items whose link can be shared.
        flipButton?.visibility = if (item.canShareLink) View.VISIBLE else View.GONE
    }

    fun setInverted(inverted: Boolean) {
        val color = ContextCompat.getColor(context, if (inverted) R.color.white else R.color.gray_text)
        // The flip button keeps its own color.
        titleTextView?.setTextColor(color)
        topicTagView?.setTextColor(color)
    }
}
