/*
 * A hand-measured row for one recommended section: avatar on the left, title above subtitle beside
 * it, and a follow button on the right. setItem fills the views from a ConfigSection and wires the
 * button and the row tap to a matching Section. onMeasure sizes the children with the
 * ItemLayoutView helpers, and onLayout places them in that order. The owning list learns of follow
 * taps through onFollow, which gets this row back so it can swap the content.
 */
package flipboard.gui.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.ItemLayoutView
import flipboard.gui.ViewFinder
import flipboard.gui.section.FeedItemTextFormatter
import flipboard.model.ConfigSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ObservableUtil
import flipboard.util.ActivityRouter

class FollowDiscoveryListItemView(context: Context) : ItemLayoutView(context) {

    private val titleView: TextView by ViewFinder.find(this, R.id.follow_discovery_list_item_title)

    private val subtitleView: TextView by ViewFinder.find(this, R.id.follow_discovery_list_item_subtitle)

    private val avatarView: FLMediaView by ViewFinder.find(this, R.id.follow_discovery_list_item_avatar)

    private val followButton: FollowButton by ViewFinder.find(this, R.id.follow_discovery_list_item_follow_button)

    private val avatarSize: Int by ViewFinder.findDimen(this, R.dimen.search_row_magazine_icon_width)

    private val borderThicknessPx: Int by ViewFinder.findDimen(this, R.dimen.facepile_border_thickness)

    /**
     * The button's click listener reads this when the button is clicked, so the owner may assign
     * it before or after setItem.
     */
    var onFollow: ((FollowDiscoveryListItemView) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list_item, this)
    }

    fun setItem(configSection: ConfigSection) {
        titleView.text = configSection.title
        ObservableUtil.setTextOrHide(subtitleView, configSection.description)

        FeedItemTextFormatter.setAvatarImage(context, configSection.title, configSection.imageURL, avatarView, avatarSize, borderThicknessPx)

        // Uses the user's existing Section for this id if there is one, else builds one from the
        // config. With a null remoteid the text and avatar still change, but the button and row
        // listeners from any earlier setItem stay in place.
        configSection.remoteid?.toString()?.let { sectionId ->
            val section = FlipboardManager.instance.currentUser.findSectionById(sectionId) ?: Section(configSection)

            followButton.setFrom("follow_discovery")
            followButton.setSection(section)
            followButton.setOnClickListener {
                onFollow?.invoke(this)
            }

            setOnClickListener {
                ActivityRouter.openSection(context, section, "follow_discovery")
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // leading avatar
        measureChildView(avatarView, widthMeasureSpec, heightMeasureSpec)

        // trailing follow button
        measureChildView(followButton, widthMeasureSpec, heightMeasureSpec)

        // text
        val textContentWidth = getWidthWithMargins(avatarView) + getWidthWithMargins(followButton)
        // The avatar and button widths are passed as width already used, so the text gets what is
        // left. Example: a 400px spec with a 56px avatar and a 100px button leaves 244px, less the
        // text's own margins.
        measureChildWithMargins(titleView, widthMeasureSpec, textContentWidth, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, textContentWidth, heightMeasureSpec, 0)

        // height
        val contentHeight = Math.max(getHeightWithMargins(avatarView),
                Math.max(getHeightWithMargins(titleView) + getHeightWithMargins(subtitleView),
                        getHeightWithMargins(followButton))
        )
        // The height is the tallest of the avatar, the stacked title and subtitle, and the button,
        // plus padding. Example: avatar 48, title 20 + subtitle 18 = 38, button 32 gives 48 plus
        // padding. The height spec is not consulted.
        val desiredHeight = paddingTop + contentHeight + paddingBottom

        // Takes the full width from the spec whatever its mode.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), desiredHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Positions are relative to this view, so the right and bottom limits subtract l and t.
        var next = paddingLeft
        val top = paddingTop
        val endRight = r - l - paddingRight
        val endBottom = b - t - paddingBottom

        // leading avatar
        next += layoutFromLeft(avatarView, next, top, endBottom, Gravity.TOP)

        // title at the top, subtitle at the bottom
        layoutFromLeft(titleView, next, top, endBottom, Gravity.TOP)
        // The title's return value is dropped, so title and subtitle share one left edge after the
        // avatar, pinned to the top and bottom of the same band.
        layoutFromLeft(subtitleView, next, top, endBottom, Gravity.BOTTOM)

        // trailing follow button
        layoutFromRight(followButton, endRight, top, endBottom, Gravity.TOP)

    }

}
