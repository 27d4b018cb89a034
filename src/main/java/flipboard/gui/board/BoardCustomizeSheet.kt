/*
 * Builds the bottom-sheet view for editing which topics belong to a board, and sends the resulting
 * changes to FlapClient. On construction it loads the board's current subsections in the
 * background and shows them selected. When that load ends, it fetches the topics available for the
 * board's root topic. Picker and search callbacks keep `selectedTopics` up to date against the
 * `originalTopics` snapshot. The Done button submits only the difference, and the dismiss listener
 * logs usage when no update succeeded.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.IconButton
import flipboard.gui.SectionSearchBar
import flipboard.gui.Toasts
import flipboard.gui.ViewFinder
import flipboard.model.SearchResultCategory
import flipboard.model.TopicInfo
import flipboard.service.FlapClient
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.toolbox.BuildDates
import flipboard.toolbox.ObservableUtil
import flipboard.toolbox.events.BlockListSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker

class BoardCustomizeSheet(
        private val section: Section,
        flipboardActivity: FlipboardActivity,
        parentBottomSheet: BottomSheetLayout,
        private val methodEventData: UsageEvent.MethodEventData?,
        private val navFrom: String,
        notifyDismissed: () -> Unit) {

    val rootView: View = LayoutInflater.from(flipboardActivity).inflate(R.layout.board_topic_customize_view, parentBottomSheet, false)
    private val topicPicker: TopicPickerCloud = rootView.findViewById(R.id.topic_customize_picker)
    private val searchBar: SectionSearchBar = rootView.findViewById(R.id.topic_customize_search_bar)
    private val searchIcon: View = rootView.findViewById(R.id.topic_customize_search_icon)
    private val navBackButton: View = rootView.findViewById(R.id.topic_customize_nav_back_button)
    val doneButton: IconButton = rootView.findViewById(R.id.topic_customize_done)

    private var searchQuery: String? = null
    private val spacing: Int by ViewFinder.bindDimen(rootView, R.dimen.topic_grid_spacing)
    private var subsections: List<TopicInfo> = emptyList()
    private var hasChanges = false
    var originalTopics: Set<TopicInfo> = emptySet()
    var selectedTopics: Set<TopicInfo> = emptySet()

    init {
        val screenWidth = BuildDates.getScreenWidth(flipboardActivity)
        // Width left for topic rows after padding and three spacings, e.g. screen 1080, paddings
        // 24 each, spacing 8 gives 1080 - 48 - 24 = 1008.
        val listWidth = screenWidth - topicPicker.paddingLeft - topicPicker.paddingRight - spacing * 3

        topicPicker.rowLayoutId = R.layout.board_related_topic_row
        topicPicker.topicPickerAdapter = TopicPickerAdapter(topicPicker.rowsAdapter, listWidth)
        topicPicker.adapter = topicPicker.rowsAdapter

        // Stays -1 until the board load emits, so a Done tap before then sends -1 as the board
        // version.
        var version = -1
        ObservableUtil.onMainThread(ObservableUtil.inBackground(FlapClient.client.boardsFor(section)))
                .doOnNext {
                    val boardSection = it.results.first()
                    // Every existing subsection starts selected, because the cloud shows current
                    // membership.
                    boardSection.subsections.forEach { it.isSelected = true }
                    subsections = boardSection.subsections
                    topicPicker.addTopics(boardSection.subsections)
                    // The root topic id drives the later customizeBoard request, and may be null.
                    searchQuery = boardSection.rootTopic?.remoteid
                    // `selectedTopics` starts equal to this snapshot, so Done with no edits sends
                    // no request.
                    originalTopics = boardSection.subsections.toSet()
                    selectedTopics = originalTopics
                    version = boardSection.version
                }
                .doOnUnsubscribe {
                    // RxJava 1 unsubscribes after a terminal event, so this second request runs
                    // only after the board load completes or fails. It uses whatever `searchQuery`
                    // that load set, which is still null on failure.
                    ObservableUtil.onMainThread(ObservableUtil.inBackground(FlapClient.client.customizeBoard(searchQuery))
                            .map { it.results.first() })
                            .doOnNext {
                                //Update the cloud to contain the available topics.
                                topicPicker.addTopics(it.subsections)
                                //If the board is new, we need to mark some topics as preselected.
                                if (section.isNewBoard) {
                                    // Set union, so topics that are already selected are not
                                    // duplicated.
                                    selectedTopics += it.subsections
                                            .filter { it.preselect }
                                            .onEach { it.isSelected = true }
                                    // The preselected topics were changed in place through
                                    // `isSelected`, so the adapter must redraw.
                                    topicPicker.adapter.notifyDataSetChanged()
                                }
                            }
                            .doOnCompleted {
                                // Clearing the flag only after the request completes means a
                                // failed request leaves the board marked new.
                                section.isNewBoard = false
                            }
                            .subscribe(BlockListSubscriber())
                }
                .subscribe(BlockListSubscriber())

        //When the user selects a quasitopic, we want to expand the search bar.
        topicPicker.setOnSelectedTopicsChangedListener(object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            // A quasi-topic only opens search mode and leaves `selectedTopics` untouched; any
            // other tap replaces the whole set with the picker's current values.
            override fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo) {
                if (topicInfo.isQuasiTopic()) {
                    setSearchMode(true)
                    topicPicker.prepareForSearch()
                } else {
                    selectedTopics = currentSelectedTopics.values.toSet()
                }
            }
        })

        // Only gaining focus matters: it expands the sheet and readies the picker for search,
        // while losing focus does nothing.
        searchBar.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                setSearchMode(true)
                parentBottomSheet.expandSheet()
                topicPicker.prepareForSearch()
            }
        }
        // The listener keeps a reference to this sheet so it can reach the picker when results
        // arrive.
        searchBar.setSearchResultObserver(SearchResultsListener(this))

        // Leaving search clears the query, restores the search icon and merges any searched topics
        // into the main cloud.
        navBackButton.setOnClickListener {
            searchBar.setText("")
            setSearchMode(false)
            topicPicker.topicPickerAdapter?.apply {
                //Did the user search for topics?
                if (searchTopicInfos.isNotEmpty()) {
                    //Remember the ids of the search result topics
                    for (searchTopic in searchTopicInfos) {
                        // Ids are recorded even when null; the duplicate check below skips null
                        // ids.
                        addedTopicIds.add(searchTopic.remoteid)
                        //Remove from the existing topic cloud if existing
                        if (searchTopic.remoteid != null) {
                            for (topic in allTopics) {
                                // Only the first match is removed, and the break stops iterating
                                // right after the removal so the loop never touches the list again
                                // after changing it.
                                if (searchTopic.remoteid == topic.remoteid) {
                                    allTopics.remove(topic)
                                    break
                                }
                            }
                        }
                    }
                    //Add all the search results to the front of the master cloud
                    allTopics.addAll(0, searchTopicInfos)

                    //Now regenerate the cloud rows
                    visibleRows.clear()
                    originalRows.clear()
                    // Rows are rebuilt from a copy with searched topics in front. For example,
                    // allTopics [A,B,C] with search results [C,D] becomes [C,D,A,B].
                    val topicInfos = ArrayList(allTopics)
                    // The loop ends only because `fillRow` takes topics out of `topicInfos`, so it
                    // must always consume at least one entry.
                    while (!topicInfos.isEmpty()) {
                        val row = TopicPickerAdapter.TopicRow()
                        fillRow(row, topicInfos, 4)
                        originalRows.add(row)
                        visibleRows.add(row)
                    }
                    // Cleared so that a later return from search does not add the same topics
                    // again.
                    searchTopicInfos.clear()
                }
                searchResultRows.clear()
                // The original list is shown again even when no search was made.
                setListSource(TopicPickerAdapter.ListSource.ORIGINAL_LIST)
            }
            // Moving focus to the root lets the search bar's focus listener fire again on the next
            // tap.
            rootView.apply {
                //Reset Focus to topic customize view
                requestFocus()
            }
            //Hide the IME if searchBar had focus
            BuildDates.hideKeyboard(flipboardActivity)
        }

        doneButton.setOnClickListener {
            // A board cannot be left with no topics; the sheet stays open with an error.
            if (selectedTopics.isEmpty()) {
                Toasts.showError(flipboardActivity, flipboardActivity.getString(R.string.personalize_deselect_all_error_message))
            } else {
                // Set differences, e.g. original {A,B,C} and selected {B,C,D} give add [D] and
                // remove [A]; an empty side is sent as null.
                val addItems = selectedTopics.subtract(originalTopics)
                val removeItems = originalTopics.subtract(selectedTopics)
                if (!addItems.isEmpty() || !removeItems.isEmpty()) {
                    val remoteIdsToAdd = if (!addItems.isEmpty()) addItems.map { it.remoteid } else null
                    val remoteIdsToRemove = if (!removeItems.isEmpty()) removeItems.map { it.remoteid } else null

                    doneButton.showProgress(flipboardActivity.getString(R.string.editing_magazine_progress_text))
                    // Disabled so the update cannot be sent twice while in flight;
                    // `doAfterTerminate` restores the button after success or error.
                    doneButton.isEnabled = false
                    ObservableUtil.onMainThread(ObservableUtil.inBackground(
                            FlapClient.client.updateBoardAddAndRemoveSections(section.boardId, remoteIdsToAdd, remoteIdsToRemove, version)))
                            .doAfterTerminate {
                                doneButton.hideProgress()
                                doneButton.isEnabled = true
                            }
                            .doOnNext {
                                // An empty result skips marking changes, but completion still
                                // shows the toast and dismisses.
                                val boardSection = it.results.firstOrNull() ?: return@doOnNext
                                // Set before completion dismisses the sheet, so the dismiss
                                // listener does not log a second event; this path logs with
                                // success 1.
                                hasChanges = true
                                subsections = boardSection.subsections
                                logUsageEvent()
                            }
                            .doOnCompleted {
                                Toasts.showMessage(flipboardActivity, flipboardActivity.getString(R.string.magazine_editing_updated_item_toast))
                                parentBottomSheet.dismissSheet()
                                // Refreshes the section so its content reflects the new topic set.
                                SectionRefresher.refresh(section, false)
                            }
                            .doOnError {
                                // On error the sheet stays open, so the user can tap Done again.
                                Toasts.showError(flipboardActivity, flipboardActivity.getString(R.string.please_try_again_later))
                            }
                            .subscribe(BlockListSubscriber())
                } else {
                    // Nothing changed, so the dismiss listener logs the event with success 0.
                    parentBottomSheet.dismissSheet()
                }
            }
        }

        parentBottomSheet.addOnSheetDismissedListener(object : com.flipboard.bottomsheet.OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                // Runs on every dismissal, whether from Done or from the user closing the sheet.
                notifyDismissed()
                BuildDates.hideKeyboard(flipboardActivity)
                if (!hasChanges) {
                    logUsageEvent()
                }
                // Removing itself means one sheet instance reacts to only one dismissal.
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })
    }

    /**
     * The back button and the search icon are always shown opposite to each other.
     */
    private fun setSearchMode(active: Boolean) {
        navBackButton.visibility = if (active) View.VISIBLE else View.GONE
        searchIcon.visibility = if (active) View.GONE else View.VISIBLE
    }

    private class SearchResultsListener(private val outer: BoardCustomizeSheet) : SectionSearchBar.SearchResultObserver {

        /**
         * Builds one-topic rows from the search results and switches the picker to show them.
         */
        private class SearchResultsRunnable internal constructor(
                private val results: List<TopicInfo>,
                private val listener: SearchResultsListener) : Runnable {

            override fun run() {
                val cloud = listener.outer.topicPicker
                cloud.topicPickerAdapter?.also {
                    // A copy is used because `fillRow` consumes the list it fills from.
                    val newList = ArrayList(results)
                    // Pre-select search results if they are already selected in the cloud
                    newList.filter { topic -> it.selectedTopicsById.containsKey(topic.remoteid) }
                            .onEach { topic -> topic.isSelected = true }
                    it.searchResultRows.clear()
                    while (!newList.isEmpty()) {
                        val row = TopicPickerAdapter.TopicRow()
                        // Each search row holds a single topic, unlike the main cloud, which is
                        // built with 4.
                        it.fillRow(row, newList, 1)
                        it.searchResultRows.add(row)
                    }
                    it.setListSource(TopicPickerAdapter.ListSource.SEARCH_RESULTS)
                }
            }
        }

        /**
         * All categories are flattened into one list, e.g. categories of 2 and 3 items give 5
         * topics. Null categories return early, so the displayed list stays unchanged.
         */
        override fun onSearchResults(categories: List<SearchResultCategory>?, query: String) {
            // All categories' results go into one list, so each category's topics are shown.
            val topicInfos = categories?.flatMap {
                it.searchResultItems.map {
                    TopicInfo().also { info ->
                        info.feedType = Section.FEED_TYPE_TOPIC
                        // Each result's remote id must be a String; the cast throws otherwise.
                        info.remoteid = it.remoteid as String
                        info.title = it.title
                    }
                }
            } ?: return
            // Posted to the view's thread.
            outer.rootView.post(SearchResultsRunnable(topicInfos, this))
        }

        /**
         * Search errors leave the current list on screen unchanged.
         */
        override fun onSearchError(exception: Throwable) {
        }

        override fun onSearchCleared() {
            // Clearing the query sets the picker up for a new search instead of leaving old
            // results.
            outer.topicPicker.prepareForSearch()
        }
    }

    /**
     * Reports the edit using `hasChanges` as success (1 or 0) and the current subsection ids
     * joined by commas, e.g. "a,b,c". `subsections` holds the server's list after a successful
     * update, otherwise the list loaded at start.
     */
    private fun logUsageEvent() {
        UsageTracker.createEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section).apply {
            set(UsageEvent.CommonEventData.success, if (hasChanges) 1 else 0)
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
            set(UsageEvent.CommonEventData.method, methodEventData)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.target_id, subsections.map { it.remoteid }.joinToString(","))
            set(UsageEvent.CommonEventData.section_id, section.meta.remoteid)
        }.submit()
    }
}
