/*
 * Adds section actions to an action sheet. Share sends a plain-text intent through a chooser.
 * Remove asks FavoritesManager to drop the section, and an error toast is shown if that fails.
 */
package flipboard.gui.board

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.Toasts
import flipboard.io.FavoritesManager
import flipboard.service.Section
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet

/** What the user can do with a section (a magazine, or any favourite). */
object SectionActions {

    /** Shares the magazine's title and its id with another app. */
    @JvmStatic
    fun addMagazineActions(actionSheet: ActionSheet, activity: FlipboardActivity, section: Section, methodEventData: UsageEvent.MethodEventData, navFrom: String) {
        actionSheet.addActionFromResources(R.string.share_magazine) {
            // The text joins the title and remote id; a title News with id abc gives "News (abc)".
            // The chooser lets the user pick the receiving app.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, section.title)
                .putExtra(Intent.EXTRA_TEXT, "${section.title} (${section.meta.remoteid})")
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_magazine)))
        }
    }

    /** Removes the section from the user's favourites (the home screen). */
    @JvmStatic
    fun addRemoveAction(actionSheet: ActionSheet, activity: FlipboardActivity, section: Section, methodEventData: UsageEvent.MethodEventData, navFrom: String) {
        actionSheet.addActionFromResources(R.string.remove_button) {
            // Passes navFrom along. Only onError is overridden, so a successful removal shows
            // nothing here.
            FavoritesManager.removeFavorites(listOf(section), navFrom)
                .observeOnMain()
                .subscribe(object : NoopSubscriber<List<Section>>() {
                    override fun onError(e: Throwable) {
                        Toasts.showError(activity, activity.getString(R.string.please_try_again_later))
                    }
                })
        }
    }
}
