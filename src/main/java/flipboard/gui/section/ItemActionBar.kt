/*
 * A bar built in code rather than from XML. It holds a single-line source text that takes the
 * spare width, then a comment count and an overflow button, all colored by setInverted. bind fills
 * the texts from a section and an item, and makes a tap on the count open CommentsActivity for
 * that item. getActionView gives callers the overflow button so they can attach its listener.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.comments.CommentsActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The bar under a card: the source line, the comment count (which opens the comments) and the
 * item's action (action view 0, the overflow button that the host gives a listener).
 */
class ItemActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val sourceView: TextView = FLTextView(context)
    private val overflowView: TextView = FLTextView(context)
    private val commentsView: TextView = FLTextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(padding, 0, padding, 0)
        minimumHeight = resources.getDimensionPixelSize(R.dimen.action_bar_height)
        sourceView.setSingleLine()
        // Width 0 with weight 1 lets the source text take whatever width the other two views
        // leave. Single-line mode keeps it from wrapping.
        addView(sourceView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        commentsView.setPadding(padding, padding, 0, padding)
        addView(commentsView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        overflowView.setText(R.string.item_overflow_button)
        overflowView.contentDescription = resources.getString(R.string.item_overflow_button)
        overflowView.setPadding(padding, padding, 0, padding)
        addView(overflowView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Starts with the non-inverted gray before any bind.
        setInverted(false)
    }

    fun bind(section: Section, item: FeedItem) {
        // Falls back to the section's title when the item has no source domain.
        sourceView.text = item.sourceDomain ?: section.title()
        // The comment count leads to the item's comments.
        commentsView.visibility = if (item.commentCount > 0) View.VISIBLE else View.GONE
        // The quantity picks the plural form and also fills the placeholder, so a count of 3
        // selects the form for 3 and shows 3.
        commentsView.text = resources.getQuantityString(R.plurals.item_comment_count, item.commentCount, item.commentCount)
        commentsView.setOnClickListener { context.startActivity(CommentsActivity.createIntent(context, item.id)) }
    }

    fun setInverted(inverted: Boolean) {
        val color = ContextCompat.getColor(context, if (inverted) R.color.white else R.color.gray_text)
        sourceView.setTextColor(color)
        overflowView.setTextColor(color)
        commentsView.setTextColor(color)
    }

    /**
     * Only index 0 exists; any other index gives null.
     */
    fun getActionView(index: Int): View? = if (index == 0) overflowView else null
}
