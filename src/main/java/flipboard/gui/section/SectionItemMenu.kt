/*
 * Builds and shows the overflow action sheet for one feed item in a section, plus the nested
 * sheets it opens for "show less" feedback and content reports. showOverflowMenu fills one sheet
 * with actions chosen from the item's capabilities and the current user's relation to the section.
 * Its "show less" action opens a feedback sheet, which can open a topic-picker or off-topic sheet.
 * The report action goes through showReportMenu to showTuneDialog or showReportFeedback. Every
 * path logs through the two companion helpers, which read section and feedItem from the menu
 * instance, so the instance must stay alive until the last nested callback fires.
 */
package flipboard.gui.section

import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.usage.UsageTracker
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.AccountStore
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.ActivityClickTracker
import flipboard.util.BrowserHelper
import flipboard.util.ImageSaver

/**
 * Builds menus for section items. Be aware that this class retains an activity and section!
 */
class SectionItemMenu(
        val activity: FlipboardActivity,
        val section: Section,
        val feedItem: FeedItem,
        val navFrom: String) {

    // Debug bottom sheet which be attached to the overflow menu
    val bottomSheet: View? = null

    /**
     * @param openNavFrom the navFrom event parameter to log
     */
    fun showOverflowMenu(openNavFrom: String) {
        // The tap is logged before the type check, so it is counted even when the item has a null
        // type and no sheet is shown.
        UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, feedItem, null).set(UsageEvent.CommonEventData.nav_from, openNavFrom).submit()
        if (feedItem.type != null) {
            val actionSheet = ActionSheet.create(activity)

            // The like action only appears when the item exposes something likeable. The liked
            // state is read from primaryItem, while the toggle acts on this returned item.
            val item = feedItem.itemForFlipboardLike
            if (item != null) {
                val liked = feedItem.primaryItem.isLiked
                actionSheet.addActionFromResources(if (liked) R.string.like_button_checked else R.string.like_button, icon = if (liked) R.drawable.ic_like_filled else R.drawable.ic_like, iconColor = if (liked) R.color.brand_red else R.color.text_black) { ActivityClickTracker.toggleLike(activity, section, feedItem, item, navFrom) }
            }


            actionSheet.addActionFromResources(R.string.show_less_like_this, icon = R.drawable.ic_dislike) {
                UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
                val feedbackMenu = ActionSheet.create(activity)
                feedbackMenu.addActionFromResources(R.string.less_like_this_not_interesting) {
                    // The domain preference is sent as soon as "not interesting" is chosen, before
                    // any topic picking. It runs on the IO scheduler, and NoopSubscriber ignores
                    // the result.
                    FlapClient.client.negativePreferences("url", feedItem.sourceDomain, section.meta.remoteid, System.currentTimeMillis(), false).subscribeOnIo().subscribe(NoopSubscriber())

                    // With related topics, the disinterest event is posted only when the picker is
                    // confirmed. Without them it is posted at once.
                    if (!feedItem.relatedTopics.isEmpty()) {
                        // let the user pick the specific topics they're not interested in
                        val selectedTopics = LinkedHashSet<FeedSectionLink>()
                        val topicsMenu = ActionSheet.create(activity)
                        topicsMenu.addHeader(R.string.tune_less_description_with_topics)
                        for (topic in feedItem.relatedTopics) {
                            val itemView = topicsMenu.inflateActionView(R.layout.item_action_topic_disinterest_submenu_list_item)
                            val title: FLTextView = itemView.findViewById(R.id.topic_name)
                            title.text = topic.title
                            val showLess: FLTextView = itemView.findViewById(R.id.topic_select)
                            showLess.setText(R.string.tune_show_less)
                            // Each row toggles its own selected state and keeps the title color,
                            // the button label and the shared selectedTopics set in step with it.
                            // A second tap undoes the first.
                            showLess.setOnClickListener {
                                itemView.setSelected(!itemView.isSelected)
                                val selected = itemView.isSelected
                                title.setTextColor(ContextCompat.getColor(activity, if (selected) R.color.brand_red else R.color.text_black))
                                showLess.text = activity.resources.getString(if (selected) R.string.undo_button else R.string.tune_show_less)
                                if (selected) {
                                    selectedTopics.add(topic)
                                } else {
                                    selectedTopics.remove(topic)
                                }
                            }
                            topicsMenu.addView(itemView)
                        }
                        topicsMenu.setConfirmClickListener(View.OnClickListener {
                            // Success is logged only if at least one topic was picked, and the
                            // titles are joined with commas as the target. Example: picking "Golf"
                            // then "Tennis" gives target "Golf,Tennis" in tap order, because the
                            // set is a LinkedHashSet.
                            logShowLessEvent(this, selectedTopics.isNotEmpty(), "not_interesting", selectedTopics.joinToString(",") { it.title }, navFrom)
                            for (topic in selectedTopics) {
                                FlapClient.client.negativePreferences("topic", topic.remoteid, section.meta.remoteid, System.currentTimeMillis(), false).subscribeOnIo().observeOnMain().subscribe(NoopSubscriber())
                            }
                            // The disinterest event is posted even when the user confirms with no
                            // topics selected.
                            FlipboardManager.instance.currentUser.eventBus.post(AccountStore.FeedbackEvent(AccountStore.FeedbackType.DISINTEREST, feedItem))
                            topicsMenu.dialog.dismiss()
                        })
                        topicsMenu.show()
                    } else {
                        // item has no related topics, this automatically disinterests this item
                        FlipboardManager.instance.currentUser.eventBus.post(AccountStore.FeedbackEvent(AccountStore.FeedbackType.DISINTEREST, feedItem))
                    }
                }

                // collect the topics of the item and the section
                val topics = feedItem.relatedTopics.map {
                    // RelatedTopic is built here so that item topics and the section's root topic
                    // share one type for the off-topic sheet.
                    RelatedTopic(
                            remoteId = it.remoteid,
                            title = it.title
                    )
                }.toMutableList()
                // The section's root topic goes first, titled with the section title or "…" when
                // that is null. It is only added when the root topic id is non-null.
                section.meta.rootTopic?.apply {
                    topics.add(0, RelatedTopic(
                            remoteId = this, // already non-null
                            title = section.title() ?: "…"))
                }
                // distinctBy keeps the first entry for each remoteId, so the root topic wins over
                // a related topic with the same id. Example: related [A id1, B id2] and root id2
                // give [root id2, A id1, B id2], which reduces to [root id2, A id1]. RelatedTopic
                // is not a data class, so deduplication has to go by id and not by equality.
                val uniqueTopics = topics.distinctBy { it.remoteId }.toMutableList()

                // The off-topic option is offered only when at least one topic survives
                // deduplication.
                if (!uniqueTopics.isEmpty()) {
                    // allow reporting off-topic topics
                    feedbackMenu.addActionFromResources(R.string.less_like_this_off_topic) {

                        val offTopicMenu = ActionSheet.create(activity)
                        offTopicMenu.addHeader(R.string.how_is_this_off_topic)
                        val offTopicTopics = LinkedHashSet<RelatedTopic>()
                        for (topic in uniqueTopics) {
                            val wrongTopicTitle = StringFormatter.format(activity.resources.getString(R.string.this_story_wrong_topic_format, topic.title))
                            // dismissAfterAction = false keeps the sheet open while the user
                            // toggles several topics. The selection state is held on the row's
                            // view and mirrored in offTopicTopics.
                            offTopicMenu.addAction(wrongTopicTitle, dismissAfterAction = false) { holder ->
                                holder.itemView.setSelected(!holder.itemView.isSelected)
                                val selected = holder.itemView.isSelected
                                holder.title.setTextColor(ContextCompat.getColor(activity, if (selected) R.color.brand_red else R.color.black))
                                holder.selectedIcon.setVisibility(if (selected) View.VISIBLE else View.INVISIBLE)
                                if (selected) {
                                    offTopicTopics.add(topic)
                                } else {
                                    offTopicTopics.remove(topic)
                                }
                            }
                        }

                        offTopicMenu.setConfirmClickListener(View.OnClickListener {
                            // Here the titles are joined through an intermediate list. The result
                            // has the same comma format as the not-interesting path.
                            logShowLessEvent(this, offTopicTopics.isNotEmpty(), "off_topic", offTopicTopics.map { it.title }.joinToString(","), navFrom)
                            for (topic in offTopicTopics) {
                                // One flag request is sent per selected topic, each tagged
                                // "offtopic" and carrying the item's social id and source URL.
                                FlapClient.client.flagItem(feedItem.socialId, topic.remoteId, feedItem.sourceURL, "offtopic").subscribeOnIo().observeOnMain().subscribe(NoopSubscriber())
                            }
                            // Unlike the not-interesting picker, the feedback event is posted only
                            // when something was selected.
                            if (offTopicTopics.isNotEmpty()) {
                                FlipboardManager.instance.currentUser.eventBus.post(AccountStore.FeedbackEvent(AccountStore.FeedbackType.OFF_TOPIC, feedItem))
                            }
                            offTopicMenu.dialog.dismiss()
                        })

                        offTopicMenu.show()
                    }
                }

                // allow muting the domain
                if (!feedItem.sourceDomain.isNullOrEmpty()) {
                    // The label is built from a format string containing the item's source domain.
                    // The check above ensures that domain is neither null nor empty.
                    feedbackMenu.addAction(StringFormatter.format(activity.getString(R.string.less_like_this_mute_domain, feedItem.sourceDomain))) {
                        val positiveCallback = View.OnClickListener {
                            logShowLessEvent(this, true, "mute_domain", null, navFrom)
                            FlipboardManager.instance.currentUser.eventBus.post(AccountStore.FeedbackEvent(AccountStore.FeedbackType.MUTED_ITEM, feedItem))
                        }

                        val negativeCallback = View.OnClickListener {
                            logShowLessEvent(this, false, "mute_domain", null, navFrom)
                        }

                        // The confirmation dialog decides which callback runs. Only the positive
                        // one posts MUTED_ITEM, and both log the mute_domain method with the
                        // matching success flag.
                        ActivityClickTracker.confirmMuteDomain(activity, feedItem, positiveCallback, negativeCallback)
                    }
                }

                feedbackMenu.addActionFromResources(R.string.flag_inappropriate) { showReportMenu() }
                // Backing out of the feedback sheet is logged as an unsuccessful show_less, with
                // method "show_less" and no target.
                feedbackMenu.setOnCancelListener { dialog ->
                    logShowLessEvent(this, false, "show_less", null, navFrom)
                }
                feedbackMenu.show()

                // This event carries no nav_from, unlike the tap_show_less event logged when the
                // action was first chosen.
                UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null).submit()
            }

            // The magazine action is gated by canShareLink, while sharing below is gated by
            // canShareUrl(). The two conditions are independent.
            if (feedItem.canShareLink) {
                actionSheet.addActionFromResources(R.string.action_sheet_add_to_magazine, icon = R.drawable.ic_add) {
                    ActivityClickTracker.addToMagazine(activity, activity.contentView(), section, feedItem, navFrom)
                }
            }

            if (feedItem.canShareUrl()) {
                actionSheet.addActionFromResources(R.string.share_button, icon = R.drawable.ic_share) {
                    // When FacebookMessengerProxy is active, sharing goes through it, and the
                    // navFrom-aware share path is skipped.
                    if (FacebookMessengerProxy.active) {
                        FacebookMessengerProxy.shareItem(section, feedItem)
                    } else {
                        ActivityClickTracker.share(activity, feedItem, section, navFrom)
                    }
                }
            }

            actionSheet.addActionFromResources(R.string.view_on_web_popover, icon = R.drawable.ic_browser) {
                ActivityClickTracker.viewOnWeb(activity, feedItem)
                // View-on-web logging passes the item's service as the last argument, whereas most
                // other events here pass null.
                UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, feedItem, feedItem.service).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
            }

            if (feedItem.canSaveImage()) {
                actionSheet.addActionFromResources(R.string.save_image_to_device, icon = R.drawable.ic_save) {
                    ImageSaver.checkPermissionAndSave(activity, feedItem, section)
                }
            }

            actionSheet.addActionFromResources(R.string.flag_inappropriate, icon = R.drawable.ic_report) { showReportMenu() }

            // Owning the section is treated as owning the magazine. Either ownership or
            // authorship, together with a resolvable item URL, unlocks the remove action.
            val isMagazine = section.isOwnedBy(FlipboardManager.instance.currentUser)
            val isAuthor = feedItem.isAuthor(FlipboardManager.instance.currentUser)
            val url = BrowserHelper.itemUrl(section, feedItem)
            // if the user owns the magazine or authored the item, and there is a url, render a remove button
            if ((isMagazine || isAuthor) && url != null) {
                actionSheet.addActionFromResources(R.string.action_sheet_remove, icon = R.drawable.ic_remove_from_magazine) {
                    ActivityClickTracker.removeFromMagazine(activity, feedItem, section)
                }

                // Promote-to-cover needs ownership of the section. Authorship of the item alone is
                // not enough.
                if (isMagazine) {
                    actionSheet.addActionFromResources(R.string.action_sheet_promote_to_cover, icon = R.drawable.ic_cover) {
                        ActivityClickTracker.promoteToCover(activity, feedItem, section, UsageEvent.MethodEventData.overflow_menu, navFrom)
                    }
                }
            }

            ActivityClickTracker.instance.prepare()
            // The read-later action is added only when the feature is enabled and the user's
            // read-later service has a display name. That name is used to format the label.
            if (AccountStore.isReadLaterEnabled()) {
                val service = FlipboardManager.instance.currentUser.readLaterService()
                if (service != null && service.displayName() != null) {
                    val serviceTitle = StringFormatter.format(activity.getString(R.string.save_to_service_format), service.displayName())
                    val drawable = ContextCompat.getDrawable(activity, R.drawable.ic_read_later)
                    actionSheet.addAction(serviceTitle, icon = drawable) {
                        ActivityClickTracker.saveForLater(activity, feedItem)
                        UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.read_later, section, feedItem, feedItem.service).submit()
                    }
                }
            }

            // The top-level mute action repeats the callbacks used in the feedback sheet, so the
            // same events are logged whichever menu the user came from.
            if (!feedItem.sourceDomain.isNullOrEmpty()) {
                actionSheet.addActionFromResources(R.string.show_less_mute_domain, icon = R.drawable.ic_mute) {
                    val positiveCallback = View.OnClickListener {
                        logShowLessEvent(this, true, "mute_domain", null, navFrom)
                        FlipboardManager.instance.currentUser.eventBus.post(AccountStore.FeedbackEvent(AccountStore.FeedbackType.MUTED_ITEM, feedItem))
                    }

                    val negativeCallback = View.OnClickListener {
                        logShowLessEvent(this, false, "mute_domain", null, navFrom)
                    }

                    ActivityClickTracker.confirmMuteDomain(activity, feedItem, positiveCallback, negativeCallback)
                }
            }

            if (bottomSheet != null) {
                actionSheet.addActionFromResources(R.string.debug, icon = R.drawable.actionsheet_debug) {
                    activity.bottomSheetLayout.setPeekSheetTranslation(0f)
                    activity.bottomSheetLayout.showWithSheetView(bottomSheet)
                    activity.onBottomSheetShown()
                }
            }

            // Actions appear in the order they were added, so reordering the blocks above reorders
            // the sheet.
            actionSheet.show()
        }
    }

    /**
     * Lists the report categories. Each one forwards a server report type and a separate usage
     * type to the dialog helpers, for example "nsfw"/"nsfw" for explicit content and
     * "intrusiveads"/"intrusive_ad" for ads.
     */
    fun showReportMenu() {
        UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, feedItem, null).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()

        val actionSheet = ActionSheet.create(activity)
        actionSheet.addActionFromResources(R.string.report_content_type_offensive) { showTuneDialog("offensive", "offensive") }
        actionSheet.addActionFromResources(R.string.report_content_type_explicit) { showTuneDialog("nsfw", "nsfw") }
        actionSheet.addActionFromResources(R.string.report_content_type_objectionable) { showTuneDialog("objectionable", "objectionable") }
        actionSheet.addActionFromResources(R.string.report_content_type_infringement) {
            val copyRightMenu = ActionSheet.create(activity)
            copyRightMenu.addActionFromResources(R.string.report_content_type_infringement_copyright) { showReportFeedback("infringe/copyright", "infringe_copyright", "https://about.flipboard.com/copyright/") }
            copyRightMenu.addActionFromResources(R.string.report_content_type_infringement_ip) { showReportFeedback("infringe/trademark", "infringe_ip", "https://about.flipboard.com/trademark/") }
            // Cancelling the infringement sheet logs a failed report with no target, the same as
            // cancelling the top-level report sheet.
            copyRightMenu.setOnCancelListener { dialog ->
                logReportEvent(this, false, null, navFrom)
            }
            copyRightMenu.show()
        }
        actionSheet.addActionFromResources(R.string.report_content_type_intrusive_ads) { showTuneDialog("intrusiveads", "intrusive_ad") }
        actionSheet.setOnCancelListener { dialog ->
            logReportEvent(this, false, null, navFrom)
        }
        actionSheet.show()
    }

    /**
     * Shows the shared report dialog for one category. It maps confirm and cancel to success and
     * failure report events tagged with usageType.
     */
    fun showTuneDialog(type: String, usageType: String) {
        ActivityClickTracker.TuneDialogs.showReportDialog(activity, section, feedItem, type, true, View.OnClickListener { logReportEvent(this, true, usageType, navFrom) }, View.OnClickListener { logReportEvent(this, false, usageType, navFrom) })
    }

    /**
     * Reports infringement. On confirm it thanks the user in a snackbar and opens url once the
     * snackbar is dismissed. On cancel it only logs a failed report.
     */
    fun showReportFeedback(type: String, usageType: String, url: String) {
        val positiveCallback = View.OnClickListener {
            // The browser is opened from onDismissed, so it launches after the snackbar goes away,
            // whatever the dismiss event was.
            BrowserHelper.showSnackbar(activity.snackbarView(), activity, R.string.thank_you_feedback, object : Snackbar.Callback() {
                override fun onDismissed(snackbar: Snackbar, event: Int) {
                    BrowserHelper.openUrl(activity, url)
                }
            })

            // Success is logged right after the snackbar is requested, without waiting for its
            // dismissal.
            logReportEvent(this, true, usageType, navFrom)
        }

        val negativeCallback = View.OnClickListener {
            logReportEvent(this, false, usageType, navFrom)
        }

        // This call passes false where showTuneDialog passes true, and it supplies its own
        // callbacks instead of logging only.
        ActivityClickTracker.TuneDialogs.showReportDialog(activity, section, feedItem, type, false, positiveCallback, negativeCallback)
    }

    companion object {
        /**
         * Submits a report event for the menu's section and item, with success encoded as 1 or 0.
         * target_id is set even when targetId is null.
         */
        fun logReportEvent(menu: SectionItemMenu, success: Boolean, targetId: String?, navFrom: String?) {
            val eventBuilder = UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, menu.section, menu.feedItem, null)
            eventBuilder.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
            eventBuilder.set(UsageEvent.CommonEventData.nav_from, navFrom)
            eventBuilder.set(UsageEvent.CommonEventData.target_id, targetId)
            eventBuilder.submit()
        }

        /**
         * Submits a show_less event for the menu's section and item, with success encoded as 1 or
         * 0 and the chosen method.
         */
        fun logShowLessEvent(menu: SectionItemMenu, success: Boolean, method: String?, targetId: String?, navFrom: String?) {
            val eventBuilder = UsageTracker.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, menu.section, menu.feedItem, null)
                    .set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                    .set(UsageEvent.CommonEventData.method, method)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)

            // The target is attached only when it is non-empty. For example, an empty joined topic
            // list from an unconfirmed picker adds no target_id.
            if (!targetId.isNullOrEmpty()) {
                eventBuilder.set(UsageEvent.CommonEventData.target_id, targetId)
            }

            eventBuilder.submit()
        }
    }

    /**
     * A plain holder pairing a topic id with its display title. It has identity equality, so the
     * off-topic selection set removes exactly the instance that was added.
     */
    class RelatedTopic(val remoteId: String, val title: String)
}
