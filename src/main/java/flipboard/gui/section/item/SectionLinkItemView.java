package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.StringFormatter;
import flipboard.util.ContentCacheUtil;

/**
 * A full-bleed card for an item that links to another section. bind loads the cover image, fills
 * the title, byline and description (hiding the byline and description when missing), and points
 * the follow button at the user's section for the link. The action bar is bound to the same item,
 * and getActionView exposes only action type 0. applyTopInset and setIsFullBleed both set the
 * content container's top padding, so whichever runs last decides it.
 */
public class SectionLinkItemView extends FrameLayout implements SectionItemView {
    @BindView(R.id.image)
    public FLMediaView image;
    @BindView(R.id.author)
    public FLTextView author;
    @BindView(R.id.name)
    public FLTextView name;
    @BindView(R.id.description)
    public FLTextView description;
    @BindView(R.id.follow_button)
    public FollowButton followButton;
    @BindView(R.id.item_action_bar)
    public ItemActionBar itemActionBar;
    @BindView(R.id.content_container)
    public ViewGroup contentContainer;

    public SectionLinkItemView(Context context) {
        super(context);
    }

    public SectionLinkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionLinkItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private FeedItem item;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        this.item = item;
        ContentCacheUtil.with(getContext()).load(item.getCoverImage()).into(image);

        name.setText(item.getTitle());
        if (item.getAuthorDisplayName() != null) {
            // The byline comes from formatting the toc_magazine_byline string with the author's
            // display name.
            author.setText(StringFormatter.format(getResources().getString(R.string.toc_magazine_byline), item.getAuthorDisplayName()));
            author.setVisibility(VISIBLE);
        } else {
            author.setVisibility(GONE);
        }

        FeedSectionLink link = item.getDetailSectionLink();
        // The description comes from the item's own section, not the link; a missing section or
        // description hides the view.
        String descriptionText = item.getSection() == null ? null : item.getSection().description;
        if (descriptionText != null) {
            description.setText(descriptionText);
            description.setVisibility(VISIBLE);
        } else {
            description.setVisibility(GONE);
        }

        // Cleared first so no follow state from an earlier bind carries over.
        followButton.reset();
        followButton.setInverted(true);
        Section sectionData = FlipboardManager.instance.getCurrentUser().getSection(link);
        Ad flintAd = item.getFlintAd();
        if (flintAd != null) {
            // For ad items, the ad's metric values are attached to the looked-up section before it
            // is handed to the follow button.
            sectionData.adMetricValues = flintAd.getMetricValues();
        }
        followButton.setSection(sectionData);
        followButton.setAd(flintAd);

        itemActionBar.bind(section, item);
        itemActionBar.setInverted(true);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final View getActionView(int actionButtonType) {
        // Only type 0 is forwarded to the action bar; other types get null, which
        // setActionClickListener then ignores.
        switch (actionButtonType) {
            case 0:
                return itemActionBar.getActionView(actionButtonType);
        }
        return null;
    }

    @Override
    public final void setActionClickListener(int actionButtonType, View.OnClickListener listener) {
        View view = getActionView(actionButtonType);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    @Override
    public final boolean applyTopInset(int topInset) {
        // Overwrites any top padding set by setIsFullBleed, then returns true.
        contentContainer.setPadding(0, topInset, 0, 0);
        return true;
    }

    @Override
    public final boolean isFullBleed() {
        return true;
    }

    public void setIsFullBleed(boolean value) {
        // The padding is the action bar height only when value is true on a non-tablet; in every
        // other case it is 0.
        int padding = value && !AppInfo.INSTANCE.isTablet() ? getResources().getDimensionPixelSize(R.dimen.action_bar_height) : 0;
        contentContainer.setPadding(0, padding, 0, 0);
    }
}
