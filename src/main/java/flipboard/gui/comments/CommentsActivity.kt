/*
 * Loads an item's comments from FlapClient one page at a time and shows them in a RecyclerView.
 * load appends each page to comments and records it as lastPage. update then rebuilds rows: a
 * shown comment gets its own row, each run of consecutive hidden comments gets one overflow row
 * with its count, and a show-more row ends the list while the last page has a page key. The
 * overflow and show-more view holders call back into onShowHidden and onShowMore, which reveal
 * comments or fetch the next page and rebuild rows.
 */
package flipboard.gui.comments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.Toasts
import flipboard.gui.comments.viewholders.CommentOverflowViewHolder
import flipboard.gui.comments.viewholders.ShowMoreViewHolder
import flipboard.model.CommentaryResult
import flipboard.service.FlapClient
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo

/**
 * An item's comments, a page at a time: each run of hidden comments folds into one row that shows
 * them, and a last row loads the next page.
 */
class CommentsActivity : FlipboardActivity(), CommentOverflowViewHolder.ShowHiddenListener, ShowMoreViewHolder.ShowMoreListener {

    /**
     * The kinds of row in the list. update rebuilds rows from comments each time, so a row holds
     * no state of its own.
     */
    private sealed class Row {
        class Comment(val comment: CommentItem) : Row()
        class Hidden(val first: CommentItem, val count: Int) : Row()
        class More(val item: CommentaryResult.Item) : Row()
    }

    /**
     * Every comment loaded so far, in page order. Pages are only appended.
     */
    private val comments = ArrayList<CommentItem>()
    /**
     * The page fetched most recently. Its pageKey asks for the next page, and its commentCount
     * gives the number still to load.
     */
    private var lastPage: CommentaryResult.Item? = null
    private var rows: List<Row> = emptyList()
    lateinit var list: RecyclerView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comments_activity)
        list = findViewById<RecyclerView>(R.id.comments_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // A null page key fetches the first page, and no show-more holder is waiting on it.
        load(null, null)
    }

    private fun load(pageKey: String?, holder: ShowMoreViewHolder?) {
        // The fetch runs on the IO scheduler and its callbacks run on the main thread, where
        // comments and the adapter may be changed.
        FlapClient.client.commentary(intent.getStringExtra(EXTRA_ITEM_ID), pageKey)
            .subscribeOnIo().observeOnMain()
            .subscribe(object : NoopSubscriber<CommentaryResult>() {
                override fun onNext(t: CommentaryResult) {
                    // Only the first item of the result is read. A result with no items changes
                    // nothing.
                    val page = t.items.firstOrNull() ?: return
                    comments.addAll(page.commentary.map { CommentItem(it) })
                    lastPage = page
                    // The rebind that follows also hides the show-more spinner, because
                    // onBindViewHolder sets it to GONE.
                    update()
                }

                override fun onError(e: Throwable) {
                    // On failure the loaded comments stay as they were. Only the spinner of the
                    // show-more row that asked, if there was one, is hidden.
                    holder?.progressBar?.visibility = View.GONE
                    Toasts.showError(this@CommentsActivity, getString(R.string.please_try_again_later))
                }
            })
    }

    private fun update() {
        val next = ArrayList<Row>()
        var i = 0
        // One pass over comments. For example, shown, hidden, hidden, shown gives a comment row, a
        // hidden row with count 2, and another comment row.
        while (i < comments.size) {
            if (comments[i].isShown) {
                next.add(Row.Comment(comments[i++]))
            } else {
                val first = comments[i]
                while (i < comments.size && !comments[i].isShown) i++
                next.add(Row.Hidden(first, i - comments.indexOf(first)))
            }
        }
        // A show-more row is added only when the last page carries a key for a next page.
        lastPage?.takeIf { it.pageKey != null }?.let { next.add(Row.More(it)) }
        rows = next
        adapter.notifyDataSetChanged()
    }

    /** Shows the run of hidden comments that starts at [comment]. */
    override fun onShowHidden(comment: CommentItem) {
        var i = comments.indexOf(comment)
        // Reveals comments from the tapped one up to, but not past, the next shown comment. With
        // hidden, hidden, shown, hidden, tapping the first reveals two and leaves the last one
        // folded. A comment not in the list gives index -1, so nothing is revealed.
        while (i in comments.indices && !comments[i].isShown) comments[i++].revealed = true
        update()
    }

    override fun onShowMore(viewHolder: ShowMoreViewHolder) {
        val page = viewHolder.item ?: return
        viewHolder.progressBar.visibility = View.VISIBLE
        // The holder is passed along so that a failed fetch can hide its spinner again.
        load(page.pageKey, viewHolder)
    }

    private class CommentHolder(view: View) : RecyclerView.ViewHolder(view) {
        val author: TextView = view.findViewById(R.id.comment_author)
        val text: TextView = view.findViewById(R.id.comment_text)
    }

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size

        // Layout resource ids serve as view types, so onCreateViewHolder can inflate the type
        // directly.
        override fun getItemViewType(position: Int) = when (rows[position]) {
            is Row.Comment -> R.layout.commentary_viewholder_comment
            is Row.Hidden -> CommentOverflowViewHolder.layoutId
            is Row.More -> R.layout.commentary_viewholder_show_more
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            // Any type other than the comment and show-more layouts is treated as the overflow
            // row.
            return when (viewType) {
                R.layout.commentary_viewholder_comment -> CommentHolder(view)
                R.layout.commentary_viewholder_show_more -> ShowMoreViewHolder(this@CommentsActivity, view)
                else -> CommentOverflowViewHolder(this@CommentsActivity, view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            when {
                // Each case binds only when the holder and the row are of matching kinds. A
                // mismatch leaves the holder unchanged.
                holder is CommentHolder && row is Row.Comment -> {
                    holder.author.text = row.comment.commentary.authorDisplayName
                    holder.text.text = row.comment.commentary.text
                }
                holder is CommentOverflowViewHolder && row is Row.Hidden -> {
                    holder.item = row.first
                    holder.overflowCountTextView.text = row.count.toString()
                }
                holder is ShowMoreViewHolder && row is Row.More -> {
                    holder.item = row.item
                    holder.progressBar.visibility = View.GONE
                    // The number of comments not yet loaded: with a commentCount of 50 and 20
                    // loaded, it shows 30.
                    holder.remainderDisplay.text = getString(R.string.show_more_comments, row.item.commentCount - comments.size)
                }
            }
        }
    }

    companion object {
        const val EXTRA_ITEM_ID = "extra_item_id"

        /** Opens the comments of the item with [itemId], as its comment count does. */
        @JvmStatic
        fun createIntent(context: Context, itemId: String?): Intent =
            Intent(context, CommentsActivity::class.java).putExtra(EXTRA_ITEM_ID, itemId)
    }
}
