/*
 * Builds and refreshes the home carousel cover page for one section. createCoverView inflates the
 * cover layout and binds it once through bindCover. It rebinds on finished non-load-more fetches
 * and on Changed messages for the section, and wires taps to flip or to showOverflowMenu. It also
 * registers a flip listener that grows the cover to fill the flip view and shrinks the other
 * pages, removing that listener on detach. The returned view is a padded wrapper tagged with
 * coverTag, which the listener checks so that it never scales the cover page itself.
 */
package flipboard.gui.board

import android.animation.FloatEvaluator
import android.view.View
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.config.FeatureFlags
import flipboard.flip.FlipView
import flipboard.flip.PageWrapper
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.section.ItemDisplayUtil
import flipboard.json.JsonSerializer
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.mainThread
import flipboard.toolbox.updateText
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.Load
import flipboard.util.Log
import flipboard.util.bindTo
import flipboard.util.BrowserHelper
import flipboard.util.reportException

/**
 * Tag set on the outer wrapper; the flip listener compares each page's child tag against it.
 */
private var coverTag = "home_carouse_cover"
private val floatEvaluator = FloatEvaluator()

/**
 * Linear blend start + fraction * (end - start); for example fraction 0.5 from 1 to 3 gives 2.
 */
fun interpolate(fraction: Float, start: Float, end: Float) = floatEvaluator.evaluate(fraction, start, end)

fun getCoverTag() = coverTag

/**
 * Returns the outer wrapper, not the inflated cover view, so the tag and padding apply to the page
 * the flip view holds.
 */
fun createCoverView(activity: FlipboardActivity, flipView: FlipView, section: Section): View {
    val coverHeight = activity.resources.getDimensionPixelSize(R.dimen.home_carousel_header_height)
    val coverMargin = activity.resources.getDimensionPixelSize(R.dimen.home_carousel_header_bottom_margin)
    val titleBarHeight = activity.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height)
    val insetSize = activity.resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)

    val coverView = activity.layoutInflater.inflate(R.layout.home_carousel_section_cover, null)
    val holder = CoverViewHolder(coverView)
    // Binds once right away, so the cover shows current content before any event arrives.
    bindCover(activity, holder, section)

    // Rebinds only after a fetch finishes that is not a load-more, with the subscription tied to
    // itemView through bindTo.
    section.eventBus.events()
            .mainThread()
            .bindTo(holder.itemView)
            .filter(SectionEventFilter)
            .subscribe {
                bindCover(activity, holder, section)
            }

    // Filters to messages that target this section before moving to the main thread; only Changed
    // triggers a rebind.
    Section.messageBus.events()
            .filter { it.target.matches(section) }
            .mainThread()
            .bindTo(holder.itemView)
            .subscribe {
                when (it) {
                    is Section.Message.Changed -> bindCover(activity, holder, section)
                }
            }

    holder.overflowButton.setOnClickListener {
        showOverflowMenu(activity, section, UsageEvent.MethodEventData.overflow_menu)
    }

    holder.backgroundImageView.setOnClickListener {
        // Page 1 is the first page after the cover, so flipping needs at least two pages;
        // otherwise a warning with item count, adapter count, eof and the serialized meta is
        // reported instead.
        if (flipView.adapter.count > 1) {
            flipView.flipTo(1, true)
        } else {
            reportException(RuntimeException("Trying to flip into empty magazine"), BrowserHelper.Level.WARNING, "Section has ${section.items.size} items. Adapter count is ${flipView.adapter.count}. EOF: ${section.eof}. \n\nSection:\n ${JsonSerializer.toJson(section.meta)}")
        }
    }
    holder.backgroundImageView.setOnLongClickListener {
        showOverflowMenu(activity, section, UsageEvent.MethodEventData.long_press)
        // Returning true consumes the long press, so the click listener does not also flip.
        true
    }
    // Scales the cover up to the flip view's size while the first page flips, and the other pages down
    val coverPageScrolledListener = object : FlipView.FlipProgressListener {
        // Reused buffer for the relative location, so no array is allocated on each progress
        // frame.
        private val location = IntArray(2)
        override fun onFlipProgress(v: Float, position: Int, offset: Int) {
            var v = v
            // Only frames with offset 0, or page 0 with offset 1, drive the animation.
            // All other frames are ignored.
            if (offset != 0 && !(position == 0 && offset == 1)) {
                return
            }

            // With offset 0 the fraction runs the other way, so 0.25 becomes 0.75.
            if (offset == 0) {
                v = 1.0f - v
            }

            val locationInFlipView = AndroidUtil.getRelativeLocation(holder.backgroundImageView, flipView, location)
            // Subtracting the current translationY gives the untranslated row position, so the
            // translation set below does not feed back into the next frame.
            val rowY = locationInFlipView[1] - holder.itemView.translationY

            // Scales from 1 up to flip view size over image size; with an image 500 wide in a flip
            // view 1000 wide, v = 0.5 gives scaleX 1.5.
            holder.itemView.scaleX = interpolate(v, 1f, flipView.width / holder.backgroundImageView.width.toFloat())!!
            holder.itemView.scaleY = interpolate(v, 1f, flipView.height / holder.backgroundImageView.height.toFloat())!!
            // Moves the cover up in proportion to v, by the full rowY at v = 1.
            holder.itemView.translationY = -v * rowY
            // Other pages grow from the image-to-flip-view width ratio to 1, so with 500 and 1000
            // they go from 0.5 at v = 0 to 0.75 at v = 0.5.
            val scaleSpeedRatio = holder.backgroundImageView.width.toFloat() / flipView.width.toFloat()
            for (i in 0..flipView.childCount - 1) {
                // Every child must be a PageWrapper, or this cast throws.
                val view = flipView.getChildAt(i) as PageWrapper
                if (view.child.tag != getCoverTag()) {
                    view.scaleX = interpolate(v, scaleSpeedRatio, 1.0f)!!
                    view.scaleY = view.scaleX
                }
            }
        }
    }
    flipView.addFlipProgressListener(coverPageScrolledListener)
    // On detach, both this attach listener and the flip listener are removed, so a detached cover
    // stops receiving flip progress.
    coverView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewDetachedFromWindow(v: View) {
            v.removeOnAttachStateChangeListener(this)
            flipView.removeFlipProgressListener(coverPageScrolledListener)
        }

        override fun onViewAttachedToWindow(v: View) {
        }
    })

    val wrapper = FrameLayout(activity)
    // Top padding is header height plus margin plus title bar height; disabled clipping lets the
    // scaled cover draw outside its bounds.
    wrapper.setPadding(0, coverHeight + coverMargin + titleBarHeight, 0, 0)
    wrapper.clipChildren = false
    wrapper.clipToPadding = false
    wrapper.tag = coverTag

    val insetWrapper = FrameLayout(activity)
    // Pads twice the inset on left and right, once at the bottom and not at the top.
    insetWrapper.setPadding(insetSize * 2, 0, insetSize * 2, insetSize)
    insetWrapper.clipChildren = false
    insetWrapper.clipToPadding = false
    insetWrapper.addView(holder.itemView)
    wrapper.addView(insetWrapper)
    return wrapper
}

fun bindCover(activity: FlipboardActivity, holder: CoverViewHolder, section: Section) {
    // The sequence is lazy, so each firstOrNull below walks it again from the start: groups are
    // expanded into their children and only titled posts are kept.
    val coverCandidates = section.items.asSequence()
            .flatMap(ItemFlattener)
            .filter(PostTitleFilter)
    // Prefers the first candidate with a large image, then any candidate, then the section's cover
    // item; the result may be null.
    val item = coverCandidates.firstOrNull(HasLargeImageFilter)
            ?: coverCandidates.firstOrNull()
            ?: section.coverItem
    // Drops a video view left at index 0 by earlier content, so a rebind does not keep stale
    // video.
    if (holder.backgroundImageView.getChildAt(0) is FLFlippableVideoView) {
        holder.backgroundImageView.removeViewAt(0)
    }
    // A null item passes a null image, leaving the placeholder color.
    Load.with(activity)
            .placeholder(R.color.cover_placeholder_background)
            .load(item?.getAvailableImage())
            .into(holder.backgroundImageView)

    holder.articleTitleView.updateText(item?.getTitle())
    // The publisher line needs both the flag and an item; otherwise it is hidden.
    if (FeatureFlags.showCoverPublisher && item != null) {
        holder.articlePublisherView.updateText(ItemDisplayUtil.getAttribution(item))
    } else {
        holder.articlePublisherView.visibility = View.GONE
    }

    holder.insideTextView.visibility = if (item?.getTitle().isNullOrEmpty()) View.GONE else View.VISIBLE

    // Source, author and publisher names, minus the section's own title and duplicates, in
    // first-seen order.
    val relevantItems = (section.sourceNames + section.authorNames + section.publisherNames)
            .filter { it != section.title() }
            .distinct()
            .toSet()
    val items = relevantItems.take(3)
    if (items.isEmpty()) {
        // INVISIBLE rather than GONE keeps the row's space when there are no names.
        holder.sourcesView.text = null
        holder.sourcesView.visibility = View.INVISIBLE
    } else {
        // For example, 5 distinct names show 3 and leave 2 more, so the "and more" text is
        // appended after a space.
        val moreItemsCount = relevantItems.size - items.size
        val moreItemsString = if (moreItemsCount > 0) {
            " ${activity.getString(R.string.cover_stories_provenance_and_more)}"
        } else {
            ""
        }
        holder.sourcesView.text = items.joinToString(", ", postfix = moreItemsString)
        holder.sourcesView.visibility = View.VISIBLE
    }

    // The edit icon appears only on boards that are not locked and opens the board editor.
    if (section.isBoard() && !section.isBoardLocked()) {
        holder.smartIcon.visibility = View.VISIBLE
        holder.smartIcon.setOnClickListener {
            BoardActions.openBoardEditor(activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
        }
    } else {
        holder.smartIcon.visibility = View.GONE
    }
}

/**
 * Builds the action sheet: board or magazine actions first (neither for other sections), then edit
 * home, then remove unless pinned, and finally shows it.
 */
fun showOverflowMenu(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData) {
    val actionSheet = ActionSheet(activity)

    when {
        section.isBoard() -> {
            BoardActions.addBoardActions(actionSheet, activity, section, navMethod, "home_carousel")
        }
        section.isMagazine() -> {
            SectionActions.addMagazineActions(actionSheet, activity, section, navMethod, "home_carousel")
        }
    }

    actionSheet.addActionFromResources(R.string.favorites_full_edit_home_button_title) {
        // Closes the open bottom sheet before starting the edit home flow.
        activity.bottomSheetLayout.dismissSheet()
        EditHomeFlow(activity, section, navMethod).start()
    }

    if (!section.isPinned()) {
        SectionActions.addRemoveAction(actionSheet, activity, section, navMethod, "home_carousel")
    }

    actionSheet.show()
}
