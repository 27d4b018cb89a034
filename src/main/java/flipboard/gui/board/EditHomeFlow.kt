/*
 * Moves a section among the user's favourites. start fetches the favourites and then, on the main
 * thread, offers an action sheet with only the moves that the section's position allows. Each move
 * asks FavoritesManager to reorder, and an error toast is shown if that fails.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.Toasts
import flipboard.io.FavoritesManager
import flipboard.service.Section
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet

/** Edits the home screen's order: moves the section among the user's favourites. */
class EditHomeFlow(private val activity: FlipboardActivity, private val section: Section,
                   private val methodEventData: UsageEvent.MethodEventData) {

    fun start() {
        FavoritesManager.fetchFavorites().observeOnMain().subscribe(object : NoopSubscriber<List<Section>>() {
            override fun onNext(favorites: List<Section>) = showMoves(favorites)
        })
    }

    /** Offers the moves that [section] has among [favorites], in the order home shows them. */
    private fun showMoves(favorites: List<Section>) {
        // Matches by remote id. A section that is not among the favourites gets no sheet at all.
        val position = favorites.indexOfFirst { it.meta.remoteid == section.meta.remoteid }
        if (position < 0) return
        val sheet = ActionSheet(activity)
        // With 5 favourites, position 0 offers only right and position 4 offers first and left.
        // Position 2 offers all three.
        if (position > 0) {
            sheet.addActionFromResources(R.string.edit_home_move_first) { move(position, 0) }
            sheet.addActionFromResources(R.string.edit_home_move_left) { move(position, position - 1) }
        }
        if (position < favorites.size - 1) {
            sheet.addActionFromResources(R.string.edit_home_move_right) { move(position, position + 1) }
        }
        sheet.show()
    }

    /**
     * Only errors are handled here; a successful move shows nothing.
     */
    private fun move(from: Int, to: Int) {
        FavoritesManager.moveFavorite(from, to)
            .observeOnMain()
            .subscribe(object : NoopSubscriber<List<Section>>() {
                override fun onError(e: Throwable) {
                    Toasts.showError(activity, activity.getString(R.string.please_try_again_later))
                }
            })
    }
}
