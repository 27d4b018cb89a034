package flipboard.service

import rx.subjects.PublishSubject

/**
 * Asks for a section's content to be fetched again after a change (e.g. a board's topics): the
 * screens showing the section listen to [refreshes] and reload it.
 */
object SectionRefresher {

    /** Each section to refresh, with whether only more items are wanted. */
    @JvmStatic
    val refreshes: PublishSubject<Pair<Section, Boolean>> = PublishSubject.create()

    @JvmStatic
    fun refresh(section: Section, loadMore: Boolean) {
        refreshes.onNext(section to loadMore)
    }
}
