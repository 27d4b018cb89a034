package flipboard.gui.section

import android.content.Context
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView
import flipboard.util.BrowserHelper
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.util.Load

/** Formats items' texts and their authors' avatars. */
object FeedItemTextFormatter {
    /** Shows the avatar at [imageURL] in [view] at [sizePx], with a [borderPx] border; a placeholder meanwhile. */
    @JvmStatic
    fun setAvatarImage(context: Context, title: String?, imageURL: String?, view: FLMediaView, sizePx: Int, borderPx: Int) {
        view.contentDescription = title
        view.setPadding(borderPx, borderPx, borderPx, borderPx)
        Load.with(context).placeholder(R.color.avatar_placeholder).load(imageURL).into(view)
    }

    /** The title an item shows: its own, else the title of the item it refers to. */
    @JvmStatic
    fun getTitle(item: FeedItem): String? = item.title ?: item.refersTo?.title

    /** Makes the links of [textView]'s text open in the app when tapped. */
    @JvmStatic
    fun formatLinks(textView: TextView) {
        val text = textView.text
        if (text is Spanned) textView.text = BrowserHelper.makeLinksClickable(text)
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    @JvmStatic
    fun getTitleText(item: FeedItem): String? = item.strippedTitle

    @JvmStatic
    fun getExcerptText(item: FeedItem): String? = item.strippedExcerptText
}
