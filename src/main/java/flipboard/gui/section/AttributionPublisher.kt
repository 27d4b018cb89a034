/*
 * A text view that shows an item's attribution, meaning its publisher or else its source domain,
 * in a color that setInverted switches.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.updateText

/** The publisher line of a post; hidden when the item names none. */
class AttributionPublisher @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs) {

    /**
     * The section is not used. Only the item's attribution sets the text.
     */
    fun bind(section: Section, item: FeedItem) {
        updateText(ItemDisplayUtil.getAttribution(item))
    }

    fun setInverted(inverted: Boolean) {
        // Inverted gives white text; otherwise the text is gray.
        setTextColor(ContextCompat.getColor(context, if (inverted) R.color.white else R.color.gray_text))
    }
}
