package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

/** A view that shows one item of a section's feed. */
interface SectionItemView {
    fun bind(section: Section, item: FeedItem)
    fun getItem(): FeedItem?
    fun getView(): View
    fun getActionView(actionButtonType: Int): View?
    fun setActionClickListener(actionButtonType: Int, listener: View.OnClickListener?)
    fun applyTopInset(topInset: Int): Boolean
    fun isFullBleed(): Boolean
}
