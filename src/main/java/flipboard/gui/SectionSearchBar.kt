/*
 * Runs a server section search as the user types. Each text change trims the query and cancels the
 * previous request. A non-empty query starts a new request on an IO thread, and its result or
 * error reaches the observer on the main thread. An empty query instead tells the observer that
 * the search was cleared.
 */
package flipboard.gui

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import flipboard.model.SearchResultCategory
import flipboard.service.FlapClient
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import rx.Subscription

/** A search field: each query typed is searched on the server and its results handed to the observer. */
class SectionSearchBar(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    interface SearchResultObserver {
        fun onSearchResults(categories: List<SearchResultCategory>?, query: String)
        fun onSearchError(exception: Throwable)
        fun onSearchCleared()
    }

    /**
     * Null until it is set; results and errors that arrive before then are dropped.
     */
    private var observer: SearchResultObserver? = null
    private var searchSubscription: Subscription? = null

    init {
        isSingleLine = true
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = search(s?.toString()?.trim() ?: "")
        })
    }

    fun setSearchResultObserver(observer: SearchResultObserver) {
        this.observer = observer
    }

    /** Searches [query], dropping the answer to any earlier query still on its way. */
    private fun search(query: String) {
        // Unsubscribing first means a slow answer to an older query never reaches the observer
        // after a newer query has been sent.
        searchSubscription?.unsubscribe()
        if (query.isEmpty()) {
            observer?.onSearchCleared()
            return
        }
        searchSubscription = FlapClient.client.searchSections(query).subscribeOnIo().observeOnMain()
            .subscribe(object : NoopSubscriber<flipboard.model.SearchResponse>() {
                override fun onNext(t: flipboard.model.SearchResponse) {
                    // Passes along the query this request was made for, so the observer can match
                    // the results to the text.
                    observer?.onSearchResults(t.searchResultCategories, query)
                }

                override fun onError(e: Throwable) {
                    observer?.onSearchError(e)
                }
            })
    }
}
