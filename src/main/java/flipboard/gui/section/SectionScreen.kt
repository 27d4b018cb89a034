package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.toolbox.usage.UsageEvent
import flipboard.flip.FlipView
import flipboard.gui.board.createCoverView
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.SectionItemView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.toolbox.mainThread
import flipboard.util.ActivityClickTracker
import flipboard.util.bindTo

/**
 * A section in a [FlipView]: the cover first, then a page for each group of items the device's
 * page templates make (SectionLayouts), each item in the view that fits it. The pages follow the
 * section's fetches; flipping back on the cover refreshes the section, flipping on past the last
 * page loads more.
 */
class SectionScreen(private val activity: FlipboardActivity, val section: Section, private val flipView: FlipView) :
        BaseAdapter(), FlipView.RefreshListener {

    private val templates = activity.resources.displayMetrics.let { metrics ->
        val width = (Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density).toInt()
        val height = (Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density).toInt()
        SectionLayouts.getTemplates(width, height)
    }

    var pages: List<SectionLayouts.Page> = emptyList()
        private set

    init {
        section.eventBus.events()
                .mainThread()
                .bindTo(flipView)
                .filter { it is Section.FetchEvent.Finished }
                .subscribe { update() }
        // A change elsewhere (a board's topics) asks for the section to be fetched again.
        SectionRefresher.refreshes.bindTo(flipView)
                .filter { it.first.isSameSection(section) }
                .subscribe { section.fetch(it.second) }
        flipView.refreshListener = this
        flipView.pullRefreshConfig = AppInfo.createPullRefreshConfig()
        // The rate-me card counts each time it is flipped to.
        flipView.addPageChangeListener { page ->
            if (pages.getOrNull(page - 1)?.template == SectionLayouts.RATE_ME) {
                activity.prefs.edit().putInt(RATE_ME_SHOWN_COUNT, activity.prefs.getInt(RATE_ME_SHOWN_COUNT, 0) + 1).apply()
            }
        }
        pages = paginate()
        flipView.adapter = this
    }

    private fun update() {
        pages = paginate()
        notifyDataSetChanged()
    }

    /** The section's pages; the rate-me card only until the user has answered it. */
    private fun paginate(): List<SectionLayouts.Page> {
        val answered = activity.prefs.getString(RATE_STATE, null) != null
        return SectionLayouts.paginate(section.items.filter { !(answered && it.isRateMe) }, templates)
    }

    override fun onRefresh() = section.fetch(false)

    override fun onLoadMore() = section.fetch(true)

    override fun getCount(): Int = 1 + pages.size

    override fun getItem(position: Int): Any? = if (position == 0) section else pages[position - 1]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
            if (position == 0) createCoverView(activity, flipView, section) else createPageView(pages[position - 1])

    /** A page of items, on white unless its views paint their own background. */
    private fun createPageView(page: SectionLayouts.Page): View {
        val template = page.template
        val view = when (template) {
            SectionLayouts.TWO_NARROW, SectionLayouts.LIST -> {
                val row = LinearLayout(activity)
                row.orientation = if (template == SectionLayouts.LIST) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                page.items.forEachIndexed { index, item ->
                    val view = if (template == SectionLayouts.LIST) {
                        (inflate(R.layout.item_post_enumerated) as PostItemEnumeratedView).apply { setNumber(index + 1) }
                    } else {
                        inflate(R.layout.item_post_narrow)
                    }
                    row.addView(bind(view as SectionItemView, item), LinearLayout.LayoutParams(0, 0, 1f).apply {
                        if (template == SectionLayouts.LIST) width = ViewGroup.LayoutParams.MATCH_PARENT else height = ViewGroup.LayoutParams.MATCH_PARENT
                    })
                }
                row
            }
            SectionLayouts.SECTION_LINK -> bind(inflate(R.layout.item_section_link) as SectionItemView, page.items[0])
            SectionLayouts.RATE_ME -> bind(inflate(R.layout.item_rate_me) as SectionItemView, page.items[0])
            SectionLayouts.FOLLOW_DISCOVERY -> bind(inflate(R.layout.item_follow_discovery_list) as SectionItemView, page.items[0])
            // a post alone on its page may fill it with a large image; one with several images is a gallery
            else -> bind(PostItemPhone(activity).apply { setCanFullBleed(true); setIsGalleryPost(page.items[0].getCroppableImages(4).size > 1) }, page.items[0])
        }
        if (view.background == null) view.setBackgroundResource(R.color.white)
        return view
    }

    private fun inflate(layout: Int): View = LayoutInflater.from(activity).inflate(layout, null)

    /**
     * Binds [view] to [item]; a tap on a post opens it, its overflow button (action view 0) or a
     * long press opens the item menu.
     */
    private fun bind(view: SectionItemView, item: FeedItem): View {
        view.bind(section, item)
        if (item.isPost) {
            view.view.setOnClickListener { ActivityClickTracker.handleClick(item, section, activity, NAV_FROM) }
            view.view.setOnLongClickListener {
                SectionItemMenu(activity, section, item, NAV_FROM).showOverflowMenu(UsageEvent.MethodEventData.long_press.name)
                true
            }
            view.setActionClickListener(0, View.OnClickListener {
                SectionItemMenu(activity, section, item, NAV_FROM).showOverflowMenu(UsageEvent.MethodEventData.overflow_menu.name)
            })
        }
        // a Facebook ad's view is the ad's: a tap goes to the ad, which reports it
        item.flintAd?.item?.facebookNativeAd?.registerViewForInteraction(view.view)
        return view.view
    }

    companion object {
        const val NAV_FROM = "layout"
        const val RATE_STATE = "rate_state"
        const val RATE_ME_SHOWN_COUNT = "rate_me_shown_count"
    }
}
