/*
 * Shows a TopicPickerAdapter's visible rows as a vertical list, each row a horizontal layout with
 * one chip per topic. topicPickerAdapter must be set before any rows appear, because the row count
 * is 0 without it. A tap flips the topic's selection, keeps chosen search results in
 * searchTopicInfos and rebinds every row. It then hands the listener the selected topics by id.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.model.TopicInfo

/** A cloud of topics in rows; a tap chooses or drops a topic. */
class TopicPickerCloud(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    interface OnSelectedTopicsChangedListener {
        fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo)
    }

    /**
     * The row layout must inflate to a LinearLayout, or the cast in onCreateViewHolder fails.
     */
    var rowLayoutId: Int = R.layout.board_related_topic_row
    var topicPickerAdapter: TopicPickerAdapter? = null
    private var listener: OnSelectedTopicsChangedListener? = null

    val rowsAdapter: RecyclerView.Adapter<RowHolder> = object : RecyclerView.Adapter<RowHolder>() {
        override fun getItemCount(): Int = topicPickerAdapter?.visibleRows?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
            RowHolder(LayoutInflater.from(parent.context).inflate(rowLayoutId, parent, false) as LinearLayout)

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            // Rows are recycled, so the old chips are removed before this row's topics are added.
            holder.row.removeAllViews()
            topicPickerAdapter?.visibleRows?.get(position)?.topics?.forEach { holder.row.addView(topicView(it)) }
        }
    }

    class RowHolder(val row: LinearLayout) : RecyclerView.ViewHolder(row)

    init {
        layoutManager = LinearLayoutManager(context)
    }

    private fun topicView(topic: TopicInfo): TextView {
        val view = LayoutInflater.from(context).inflate(R.layout.board_topic_chip, this, false) as TextView
        view.text = topic.title
        view.isSelected = topic.isSelected
        // White text on a chosen chip and black otherwise; the chip's selected state follows the
        // topic.
        view.setTextColor(ContextCompat.getColor(context, if (topic.isSelected) R.color.white else R.color.black))
        view.setOnClickListener { onTopicClicked(topic) }
        return view
    }

    fun addTopics(topics: List<TopicInfo>) {
        topicPickerAdapter?.addTopics(topics)
    }

    fun setOnSelectedTopicsChangedListener(listener: OnSelectedTopicsChangedListener) {
        this.listener = listener
    }

    /** Shows the (so far empty) search results in place of the cloud. */
    fun prepareForSearch() {
        topicPickerAdapter?.apply {
            searchResultRows.clear()
            setListSource(TopicPickerAdapter.ListSource.SEARCH_RESULTS)
        }
    }

    /** A tap: a quasi-topic is only reported; a topic is chosen or dropped, and a search result remembered. */
    fun onTopicClicked(topic: TopicInfo) {
        val adapter = topicPickerAdapter ?: return
        if (!topic.isQuasiTopic()) {
            // The selection lives on the TopicInfo itself, so every row list holding the same
            // object shows the change.
            topic.isSelected = !topic.isSelected
            if (adapter.listSource == TopicPickerAdapter.ListSource.SEARCH_RESULTS) {
                // Removing and then re-adding keeps each search result in the list at most once.
                // Chosen results go to the end, and dropped ones leave.
                adapter.searchTopicInfos.remove(topic)
                if (topic.isSelected) adapter.searchTopicInfos.add(topic)
                // The same topic already in the cloud follows the choice made in the results.
                adapter.allTopics.find { it == topic }?.isSelected = topic.isSelected
            }
            // The whole list is rebound, because no row position is kept for the tapped topic.
            rowsAdapter.notifyDataSetChanged()
        }
        // Also called for quasi-topics, with their selection unchanged.
        listener?.onSelectedTopicsChanged(adapter.selectedTopicsById, topic)
    }
}
