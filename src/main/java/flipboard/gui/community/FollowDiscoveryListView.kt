/*
 * A feed card that lists up to five follow recommendations under a header. onFinishInflate builds
 * the rows once. bind fetches the recommendations for the section's key, shuffles them and fills
 * the rows in order, counting filled rows in shownCount. onMeasure shows only the filled rows that
 * fit the given height, and onLayout centres the rows as a block below the header. With the
 * replace flag on, a followed row fades out and refills from the unused recommendations.
 * onScreenChanged logs one impression per tracker with shownCount.
 */
package flipboard.gui.community

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.animation.AccelerateDecelerateInterpolator

import flipboard.analytics.AnalyticsConstants
import flipboard.app.R
import flipboard.usage.UsageTracker
import flipboard.gui.ItemLayoutView
import flipboard.gui.ViewFinder
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.SectionItemView
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.visibility.OnScreenListener

import java.util.ArrayList

class FollowDiscoveryListView : ItemLayoutView, SectionItemView, OnScreenListener {

    private var section: Section? = null
    private var feedItem: FeedItem? = null

    /**
     * Assigned by the owner; while it is null onScreenChanged logs nothing.
     */
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    private val headerContainer: View by ViewFinder.find(this, R.id.follow_discovery_list_header)
    private val headerTextView: TextView by ViewFinder.find(this, R.id.actionbar_franchise_title)

    private val itemViews: MutableList<FollowDiscoveryListItemView> = ArrayList()

    private val childViewMargin: Int by ViewFinder.findDimen(this, R.dimen.comments_view_margin_half)

    /**
     * The number of leading rows that bind filled. Rows at this index or beyond stay GONE whatever
     * they hold.
     */
    private var shownCount = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Hides the header's "more" text, since this card has no more-link.
        findViewById<View>(R.id.actionbar_franchise_more_text).visibility = View.GONE

        headerTextView.text = context.getString(R.string.follow_discovery_experiment_header_plural)
        headerTextView.visibility = View.VISIBLE

        (0..4).forEach {
            // (0..4) makes five rows, the most the card can show. They are created once here and
            // refilled on every bind.
            val itemView = FollowDiscoveryListItemView(context)
            itemViews.add(itemView)
            addView(itemView)
            // addView has given the child layout params. The cast needs them to be
            // MarginLayoutParams, or it throws.
            val lp = itemView.layoutParams as ViewGroup.MarginLayoutParams
            // Keeps the side margins and sets half the comment margin above and below each row.
            lp.setMargins(lp.leftMargin, childViewMargin, lp.rightMargin, childViewMargin)
            itemView.layoutParams = lp
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        // No row shows until this bind fills it.
        shownCount = 0
        requestLayout()

        // With no recommendation key no rows are filled, so the card shows only its header.
        section.getRecommendationKey()?.let { sectionName ->
            FlipboardManager.instance.getFollowRecommendations { map ->
                val recommendations  = map[sectionName] as List<ConfigSection>?
                recommendations?.let {
                    // Counting starts over for this result, since rows are filled again from the
                    // first.
                    shownCount = 0
                    val followDiscoveryItems = recommendations.toMutableList()
                    // Each bind picks a new random order. Example: 8 recommendations fill 5 rows,
                    // and the other 3 wait in the iterator as replacements. With 3
                    // recommendations, shownCount is 3 and the last two rows stay hidden.
                    followDiscoveryItems.shuffle()
                    val followDiscoveryIterator = followDiscoveryItems.iterator()
                    // The first fill and the follow handler share this iterator, so each
                    // recommendation is used at most once per bind.
                    fun nextFollowItemOrNull(): ConfigSection? = if (followDiscoveryIterator.hasNext()) followDiscoveryIterator.next() else null

                    itemViews.forEach { itemView ->
                        val configSection = nextFollowItemOrNull()
                        configSection?.let {
                            it.let {
                                itemView.setItem(it)
                                if (AnalyticsConstants.followDiscoveryReplaceFollowed) {
                                    // Each follow tap logs one pagebox event with count 1, then
                                    // takes the next unused recommendation. When none is left, the
                                    // row keeps its content.
                                    itemView.onFollow = { clicked ->
                                        UsageTracker.logPageboxEvent(section.meta.remoteid, "pageboxList", "recommended_profiles", 1)
                                        val next = nextFollowItemOrNull()
                                        if (next != null) {
                                            // Fades the row out over 300ms, refills it only once
                                            // it is invisible, then fades it back in.
                                            clicked.animate().alpha(0f).setStartDelay(0).setDuration(300).setInterpolator(AccelerateDecelerateInterpolator()).setListener(object : AnimatorListenerAdapter() {
                                                override fun onAnimationEnd(animation: Animator) {
                                                    clicked.setItem(next)
                                                    // Clearing the listener matters because the view's
                                                    // animator keeps it across animate() calls. Left in
                                                    // place, the fade-in's end would run this setItem
                                                    // path again.
                                                    clicked.animate().alpha(1f).setDuration(300).setInterpolator(AccelerateDecelerateInterpolator()).setListener(null).setStartDelay(500).start()
                                                }
                                            }).start()
                                        }
                                    }
                                }
                                // Counts only rows that got a recommendation. Unfilled rows keep
                                // old content but are hidden at measure.
                                shownCount++
                            }
                        }
                    }
                    // The rows are filled after the card was measured: measure it again so that they show.
                    requestLayout()
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        // Keeps a running budget of the spec height that rows may use.
        var heightRemaining = heightSize - paddingTop - paddingBottom

        // measure header
        measureChildView(headerContainer, widthMeasureSpec, heightMeasureSpec)
        heightRemaining -= getHeightWithMargins(headerContainer)

        // measure each item; only the first shownCount rows were given a recommendation
        itemViews.forEachIndexed { index, it ->
            measureChildWithMargins(it, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val height = it.measuredHeight + (it.layoutParams as ViewGroup.MarginLayoutParams).let { lp -> lp.topMargin + lp.bottomMargin }
            // Example: a 600px spec with no padding and an 80px header leaves 520. Rows of 120px
            // with margins let four show (480), and the fifth goes GONE.
            if (index < shownCount && heightRemaining >= height) {
                it.visibility = View.VISIBLE
                heightRemaining -= height
            } else {
                it.visibility = View.GONE
            }
        }

        // The card takes the spec sizes as they are instead of wrapping its rows.
        setMeasuredDimension(widthSize, heightSize)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = paddingTop
        val left = paddingLeft
        val right = r - l - paddingRight

        // layout header
        top += layoutFromTop(headerContainer, top, left, right, Gravity.CENTER)

        // layout entire block vertically centered
        val itemsDesiredHeight = itemViews.map { getHeightWithMargins(it) }.sum()
        // Half of the leftover height goes above the rows. Example: 600 tall, header ending at 80,
        // rows 480, no bottom padding leaves 40, so the rows start 20px lower.
        val remainingContentHeight = b - t - (top + itemsDesiredHeight + paddingBottom)
        top += remainingContentHeight / 2

        // layout items
        itemViews.forEach {
            top += layoutFromTop(it, top, left, right, Gravity.CENTER)
        }
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun getActionView(actionButtonType: Int): View? = null

    override fun setActionClickListener(actionButtonType: Int, listener: View.OnClickListener?) {
    }

    override fun applyTopInset(topInset: Int): Boolean = false

    override fun isFullBleed(): Boolean = false

    override fun onScreenChanged(onScreen: Boolean) {
        val item = feedItem
        if (onScreen && item != null && sectionViewUsageTracker != null) {
            val tracker = sectionViewUsageTracker!!
            // each item is logged once per tracker
            if (!tracker.trackedItems.contains(item)) {
                tracker.trackedItems.add(item)
                // Logs whatever shownCount holds when the card first comes on screen for this
                // tracker. If the recommendation callback has not run yet, that is 0.
                UsageTracker.logPageboxEvent(section?.meta?.remoteid, "pageboxList", "recommended_profiles", shownCount)
            }
        }
    }

}
