package flipboard.gui.board

import android.graphics.Paint
import android.support.v7.widget.RecyclerView
import flipboard.model.TopicInfo

/**
 * The topic cloud's content: every topic in rows that fit [listWidth], and the rows of search
 * results; [rowsAdapter] shows the rows of the current list source.
 */
class TopicPickerAdapter(private val rowsAdapter: RecyclerView.Adapter<*>, private val listWidth: Int) {

    /** A row of the cloud: the topics shown side by side. */
    class TopicRow {
        val topics: MutableList<TopicInfo> = ArrayList()
    }

    enum class ListSource { ORIGINAL_LIST, SEARCH_RESULTS }

    val allTopics: MutableList<TopicInfo> = ArrayList()
    /** The search results the user chose, merged into the cloud when the search closes. */
    val searchTopicInfos: MutableList<TopicInfo> = ArrayList()
    val addedTopicIds: MutableCollection<String?> = LinkedHashSet()
    val visibleRows: MutableList<TopicRow> = ArrayList()
    val originalRows: MutableList<TopicRow> = ArrayList()
    val searchResultRows: MutableList<TopicRow> = ArrayList()
    var listSource = ListSource.ORIGINAL_LIST
        private set

    /** Width a topic takes in a row: its title at the chips' text size, with the chip's padding. */
    var topicWidth: (TopicInfo) -> Int = { topic -> Paint().apply { textSize = 42f }.measureText(topic.title ?: "").toInt() + 60 }

    /** The chosen topics, in the cloud and among the chosen search results, by remote id. */
    val selectedTopicsById: Map<String, TopicInfo>
        get() = (allTopics + searchTopicInfos).filter { it.isSelected && it.remoteid != null }.associateBy { it.remoteid!! }

    /** Moves topics from the front of [topics] into [row], as many as fit (at least one, at most [maxPerRow]). */
    fun fillRow(row: TopicRow, topics: MutableList<TopicInfo>, maxPerRow: Int) {
        var width = 0
        while (topics.isNotEmpty() && row.topics.size < maxPerRow) {
            val next = topicWidth(topics[0])
            if (row.topics.isNotEmpty() && width + next > listWidth) break
            width += next
            row.topics.add(topics.removeAt(0))
        }
    }

    /** Adds the topics not yet in the cloud and lays the cloud's rows out again. */
    fun addTopics(topics: List<TopicInfo>) {
        topics.filter { it !in allTopics }.forEach { allTopics.add(it) }
        originalRows.clear()
        val remaining = ArrayList(allTopics)
        while (remaining.isNotEmpty()) {
            originalRows.add(TopicRow().also { fillRow(it, remaining, 4) })
        }
        setListSource(listSource)
    }

    fun setListSource(source: ListSource) {
        listSource = source
        visibleRows.clear()
        visibleRows.addAll(if (source == ListSource.ORIGINAL_LIST) originalRows else searchResultRows)
        rowsAdapter.notifyDataSetChanged()
    }
}
