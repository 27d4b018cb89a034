/*
 * Decides what happens when the user taps an item or picks one of its actions: open, like, share,
 * report, mute, add to or remove from a magazine, or save for later. Most server actions go
 * through the private call helper. It runs the request on the IO scheduler, delivers on the main
 * thread, toasts success or failure, and returns a cached observable so callers can chain more
 * work without sending the request again. The shared instance holds the user's magazine list.
 * prepare fills it ahead of time, and addToMagazine reuses or refreshes it.
 */
package flipboard.util

import android.content.Intent
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.AdTracker
import flipboard.model.TocSection
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import rx.Observable

/** What a tap on an item or one of its actions does. */
class ActivityClickTracker {

    /** The user's magazines, fetched ahead so "add to magazine" can list them at once. */
    @Volatile
    var magazines: List<TocSection>? = null

    /** Fetches the user's magazines before the menu offers "add to magazine". */
    fun prepare() {
        // NoopSubscriber swallows errors, so after a failed fetch magazines stays null and
        // addToMagazine fetches the list itself.
        FlapClient.client.magazines().subscribeOnIo().subscribe(object : NoopSubscriber<FlapClient.Magazines>() {
            override fun onNext(t: FlapClient.Magazines) {
                // This is written on an IO thread; the field is volatile so the main thread sees
                // the new list.
                magazines = t.magazines
            }
        })
    }

    object TuneDialogs {
        /**
         * Asks the user to confirm a report of [type] on the item; with [sendFlag] the report is flagged
         * on the server once confirmed.
         */
        @JvmStatic
        fun showReportDialog(activity: FlipboardActivity, section: Section, item: FeedItem, type: String, sendFlag: Boolean,
                             onConfirm: View.OnClickListener, onCancel: View.OnClickListener) {
            // OK, Cancel and cancelling the dialog (back or outside tap) each call one of the two
            // listeners, so the caller hears how the dialog ended.
            AlertDialog.Builder(activity)
                    .setTitle(R.string.flag_inappropriate)
                    .setMessage(R.string.report_confirm_message)
                    .setPositiveButton(R.string.ok_button) { _, _ ->
                        if (sendFlag) {
                            // The flag is sent for the item's primary item, with the section's
                            // remote id; doneText is null, so only a failure shows a toast.
                            val primary = item.primaryItem
                            call(activity, FlapClient.client.flagItem(primary.socialId, section.meta.remoteid, primary.sourceURL, type), null)
                        }
                        // onConfirm runs as soon as OK is tapped, before the server answers, and
                        // gets the activity's content view.
                        onConfirm.onClick(activity.contentView())
                    }
                    .setNegativeButton(R.string.cancel_button) { _, _ -> onCancel.onClick(activity.contentView()) }
                    .setOnCancelListener { onCancel.onClick(activity.contentView()) }
                    .show()
        }
    }

    companion object {
        @JvmField
        val instance = ActivityClickTracker()

        /** A tap on the item: tracks an ad's click and opens the item's page. */
        @JvmStatic
        fun handleClick(item: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String) {
            // Only items that carry a flint ad report an ad click, and the report is made before
            // the page opens.
            item.flintAd?.let { AdTracker.trackClick(it.click_value, it.click_tracking_urls, it) }
            // The primary item is opened, not the item that was tapped.
            ActivityRouter.handleItemTap(activity, item.primaryItem, section, navFrom)
        }

        @JvmStatic
        fun toggleLike(activity: FlipboardActivity, section: Section, feedItem: FeedItem, likeItem: FeedItem, navFrom: String) {
            // The like state is flipped locally first and the request is sent after. If the item
            // has no social id, the new state stays and no request goes out.
            val like = !likeItem.isLiked
            likeItem.liked = like
            val socialId = likeItem.socialId ?: return
            val request = if (like) FlapClient.client.like(socialId, section.meta.remoteid) else FlapClient.client.unlike(socialId, section.meta.remoteid)
            // If the request fails, the onFailure lambda puts the old like state back before the
            // failure toast shows.
            call(activity, request, null) { likeItem.liked = !like }
        }

        /** Lets the user pick one of their magazines and adds the item to it. */
        @JvmStatic
        fun addToMagazine(activity: FlipboardActivity, contentView: View, section: Section, item: FeedItem, navFrom: String) {
            // The cached list is used when prepare or an earlier call has filled it; otherwise the
            // list is fetched and stored for next time.
            val known = instance.magazines
            val magazines = if (known != null) Observable.just(known) else FlapClient.client.magazines().map { it.magazines }
            // The results are delivered on the main thread because building the sheet and showing
            // toasts touch views.
            magazines.subscribeOnIo().observeOnMain().subscribe(object : NoopSubscriber<List<TocSection>>() {
                override fun onNext(t: List<TocSection>) {
                    instance.magazines = t
                    // With no magazines, a failure toast is shown and no sheet opens.
                    if (t.isEmpty()) {
                        activity.toaster.show(R.drawable.progress_fail, activity.getString(R.string.no_magazines))
                        return
                    }
                    val sheet = ActionSheet.create(activity)
                    for (magazine in t) {
                        // A magazine with no title is listed by its remote id.
                        sheet.addAction(magazine.title ?: magazine.remoteid) {
                            val primary = item.primaryItem
                            // call already toasts failures. Because its result is cached,
                            // subscribing to it again for the snackbar replays the result without
                            // a second request. The extra subscribe is needed because doOnNext
                            // does nothing until something subscribes.
                            call(activity, FlapClient.client.addToMagazine(magazine.remoteid, primary.id, primary.sourceURL), null) {}
                                    .doOnNext { Snackbar.make(contentView, activity.getString(R.string.added_to_magazine_format, magazine.title), Snackbar.LENGTH_SHORT).show() }
                                    .subscribe(NoopSubscriber())
                        }
                    }
                    sheet.show()
                }

                // Only a failed magazine fetch ends up here; failures of the add request itself
                // are handled inside call.
                override fun onError(e: Throwable) {
                    activity.toaster.show(R.drawable.progress_fail, activity.getString(R.string.action_failed))
                }
            })
        }

        /** Shares the item's link through the system share sheet. */
        @JvmStatic
        fun share(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String) {
            val primary = item.primaryItem
            // The subject is the item's title and the text is its source URL; the chooser asks the
            // user to pick an app.
            val intent = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, primary.title)
                    .putExtra(Intent.EXTRA_TEXT, primary.sourceURL)
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_button)))
        }

        @JvmStatic
        fun viewOnWeb(activity: FlipboardActivity, item: FeedItem) {
            // An item without a source URL does nothing.
            item.primaryItem.sourceURL?.let { BrowserHelper.openUrl(activity, it) }
        }

        @JvmStatic
        fun removeFromMagazine(activity: FlipboardActivity, item: FeedItem, section: Section) {
            // A success shows the removed toast; a failure shows the generic failed toast from
            // call.
            call(activity, FlapClient.client.removeFromMagazine(section.meta.remoteid, item.primaryItem.id), R.string.item_removed)
        }

        @JvmStatic
        fun promoteToCover(activity: FlipboardActivity, item: FeedItem, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
            call(activity, FlapClient.client.promoteToCover(section.meta.remoteid, item.primaryItem.id), R.string.promoted_to_cover)
        }

        /** Asks before muting the item's source domain; a confirmed mute goes to the server. */
        @JvmStatic
        fun confirmMuteDomain(activity: FlipboardActivity, item: FeedItem, onConfirm: View.OnClickListener, onCancel: View.OnClickListener) {
            // An item without a source domain shows no dialog, and neither callback runs.
            val domain = item.sourceDomain ?: return
            AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.mute_domain_confirm_format, domain))
                    .setPositiveButton(R.string.ok_button) { _, _ ->
                        call(activity, FlapClient.client.muteDomain(domain), null)
                        // onConfirm runs right away, without waiting for the mute request to
                        // finish.
                        onConfirm.onClick(activity.contentView())
                    }
                    .setNegativeButton(R.string.cancel_button) { _, _ -> onCancel.onClick(activity.contentView()) }
                    .setOnCancelListener { onCancel.onClick(activity.contentView()) }
                    .show()
        }

        /** Saves the item's page to the user's read-later service. */
        @JvmStatic
        fun saveForLater(activity: FlipboardActivity, item: FeedItem) {
            // A user with no read-later service gets nothing: no request and no toast.
            val service = FlipboardManager.instance.currentUser.readLaterService() ?: return
            call(activity, FlapClient.client.saveForLater(service.service, item.primaryItem.sourceURL), R.string.saved_for_later)
        }

        /** Sends [request]; toasts [doneText] when it succeeds and a failure when it fails (after [onFailure]). */
        private fun call(activity: FlipboardActivity, request: Observable<Map<*, *>>, doneText: Int?, onFailure: () -> Unit = {}): Observable<Map<*, *>> {
            // cache makes the request run once and replays its result to every later subscriber.
            // The subscriber below and any caller that chains on the returned observable share one
            // network call.
            val shared = request.subscribeOnIo().observeOnMain().cache()
            // This subscription starts the request at once, whether or not the caller ever
            // subscribes to the result.
            shared.subscribe(object : NoopSubscriber<Map<*, *>>() {
                override fun onNext(t: Map<*, *>) {
                    // When doneText is null, a success shows nothing.
                    if (doneText != null) activity.toaster.show(R.drawable.progress_check, activity.getString(doneText))
                }

                override fun onError(e: Throwable) {
                    // onFailure runs before the failure toast; toggleLike uses it to undo its
                    // local change.
                    onFailure()
                    activity.toaster.show(R.drawable.progress_fail, activity.getString(R.string.action_failed))
                }
            })
            return shared
        }
    }
}
