/*
 * Passes only finished fetch events that are not load-more; null events are rejected.
 */
package flipboard.gui.board

import flipboard.service.Section
import rx.functions.Func1

object SectionEventFilter : Func1<Section.FetchEvent, Boolean> {
    override fun call(event: Section.FetchEvent?) = event is Section.FetchEvent.Finished && !event.isLoadMore
}
