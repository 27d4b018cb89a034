/*
 * A RecyclerView row that asks for more comments. A tap passes the holder itself to the optional
 * listener, so the listener can read item and use remainderDisplay and progressBar while it loads.
 * With no listener the tap is ignored.
 */
package flipboard.gui.comments.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import flipboard.app.R
import flipboard.gui.ViewFinder
import flipboard.model.CommentaryResult

class ShowMoreViewHolder(private val listener: ShowMoreViewHolder.ShowMoreListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {

    val remainderDisplay: TextView by ViewFinder.find(this, R.id.global_commentary_comment_overflow_count)
    val progressBar: ProgressBar by ViewFinder.find(this, R.id.global_commentary_show_more_progress_bar)

    var item: CommentaryResult.Item? = null

    init {
        itemView.setOnClickListener { listener?.onShowMore(this) }
    }

    interface ShowMoreListener {
        fun onShowMore(viewHolder: ShowMoreViewHolder)
    }

}
