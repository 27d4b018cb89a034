/*
 * A RecyclerView row standing for a run of hidden comments. It sets its fixed label once when
 * created, and a tap passes its current item to the optional listener. The adapter must assign
 * item after construction.
 */
package flipboard.gui.comments.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import butterknife.ButterKnife

import flipboard.app.R
import flipboard.gui.ViewFinder
import flipboard.gui.comments.CommentItem

class CommentOverflowViewHolder(private val listener: CommentOverflowViewHolder.ShowHiddenListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val displayMessageTextView: TextView by ViewFinder.find(this, R.id.global_commentary_remainder_display_message)
    val overflowCountTextView: TextView by ViewFinder.find(this, R.id.global_commentary_comment_overflow_count)

    interface ShowHiddenListener {
        fun onShowHidden(comment: CommentItem)
    }

    init {
        ButterKnife.bind(this, itemView)
        displayMessageTextView.text = itemView.context.resources.getString(R.string.show_hidden_comments)
        // The lambda reads item when the row is tapped, not at construction, so it sends whatever
        // the adapter last set; while item is still null the tap does nothing.
        itemView.setOnClickListener { item?.let { listener?.onShowHidden(it) } }
    }

    /** The first hidden comment this row stands for. */
    var item: CommentItem? = null

    companion object {
        var layoutId = R.layout.commentary_viewholder_comment_overflow
    }
}
