/*
 * Renders one feed post as a custom ViewGroup that arranges title, excerpt, media, topic tag,
 * publisher row, image credit and two bottom bars in one of five layouts. bind fills the children
 * from a Section and FeedItem and picks video or image media. The first onMeasure calls
 * resolveLayout with the space left after the bars, unless setLayout already fixed a layout, and
 * setLayout restyles the children for it. onMeasure keeps a running vertical balance that each
 * measured child reduces, and onLayout stacks the children using those sizes. bind must run before
 * measuring, because setLayout and onMeasure read item and mediaView.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.FLFlippableVideoView;
import flipboard.gui.FLMediaViewGroup;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.AttributionPublisher;
import flipboard.gui.section.AttributionSmall;
import flipboard.gui.section.CarouselPage;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.AdTracker;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemLayoutHelper;
import flipboard.service.Section;
import flipboard.util.ActivityClickTracker;
import flipboard.util.ActivityRouter;
import flipboard.util.VideoPlayer;

import java.util.Collections;
import java.util.List;

/**
 * Registered by loadImage as both listeners on the media images, so taps on the images become
 * clicks and long clicks on the whole item.
 */
public class PostItemPhone extends ViewGroup implements View.OnClickListener, View.OnLongClickListener, CarouselPage, SectionItemView {

    /**
     * When true, loadImage asks for up to four croppable images and resolveLayout forces
     * IMAGE_TOP. onMeasure may clear it on the first pass when the height is too small.
     */
    private boolean isGalleryPost = false;
    /**
     * Pixel width of the media column in the side layouts, where zero means not fixed yet. Once
     * onMeasure stores a measured width here, later passes measure the media at exactly this
     * width. setImageWidth can preset it in the same way.
     */
    private int imageWidth = 0;

    /**
     * One placement branch in onLayout per value, except that NO_IMAGE shares the IMAGE_RIGHT
     * branch and simply hides the media.
     */
    public enum PostItemLayout {
        NO_IMAGE,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT,
        IMAGE_TOP,
        FULL_BLEED
    }

    /**
     * Taken from the context, and null only in the layout editor preview.
     */
    FlipboardActivity activity;

    @BindView(R.id.title) FLStaticTextView title;

    @BindView(R.id.excerpt) FLStaticTextView excerpt;

    @BindView(R.id.image) FLMediaViewGroup image;

    @BindView(R.id.post_item_video) FLFlippableVideoView video;

    @BindView(R.id.post_item_video_indicator) ImageView videoIcon;

    @BindView(R.id.gradient) View gradient;

    @BindView(R.id.post_image_attribution) FLStaticTextView imageAttribution;

    /**
     * Looked up by id instead of through ButterKnife. Its text decides in onMeasure whether the
     * publisher row shows.
     */
    private AttributionPublisher publisherAttribution;
    private AttributionSmall smallAttribution;
    /**
     * Created in code rather than inflated. It is shown only when the content area is large
     * enough.
     */
    ItemActionBar actionBar;
    @BindView(R.id.item_post_topic_tag) TopicTagView topicTagView;

    /**
     * Base gap in pixels that onMeasure and onLayout insert between stacked children.
     */
    @BindDimen(R.dimen.item_space_mini) int space;
    @BindDimen(R.dimen.action_bar_height) int actionBarHeight;
    /**
     * Gap kept under the topic tag. The tag is dropped wherever the remaining balance cannot hold
     * the tag plus this gap.
     */
    @BindDimen(R.dimen.item_space) int topicTagPaddingBottom;

    /** Whether the post is allowed to be FULL_BLEED. */
    private boolean canFullBleed;
    /** Whether the post must be FULL_BLEED. */
    private boolean mustFullBleed;
    /**
     * Set in bind when the item has an image credit and cleared by setLayout for IMAGE_RIGHT.
     * While true, onMeasure sizes imageAttribution and the IMAGE_TOP and FULL_BLEED branches of
     * onLayout place it.
     */
    private boolean hasImageAttribution;
    /**
     * Set only by setLayout, and bind does not reset it. Once true, onMeasure keeps the current
     * layout instead of resolving a new one.
     */
    private boolean hasLayout;
    private PostItemLayout layout;
    /** Where to start drawing content. */
    private int contentTop;

    Section section;
    FeedItem item;
    /**
     * Holds either the video view or the image group, as chosen in bind. All sizing and placing of
     * media goes through this reference.
     */
    private View mediaView;

    /**
     * Inflates item_post into this group and binds its views. The small attribution and action bar
     * are then created and added after the inflated children, so they are drawn above them. The
     * title gets the shared title typeface.
     */
    public PostItemPhone(Context context) {
        super(context);
        View.inflate(getContext(), R.layout.item_post, this);
        int padding = getResources().getDimensionPixelSize(R.dimen.item_space);
        setPadding(padding, padding, padding, padding);
        // Children such as the bottom bars and full-width media are placed from x = 0, across the
        // padding. Turning clipping off lets them draw there.
        setClipToPadding(false);

        activity = (FlipboardActivity) (isInEditMode() ? null : getContext());

        publisherAttribution = findViewById(R.id.item_post_publisher);
        ButterKnife.bind(this);

        // Inflated with no parent and then added by hand, so it is sized and placed by this
        // group's own onMeasure and onLayout.
        smallAttribution = (AttributionSmall) View.inflate(activity, R.layout.attribution_item_small, null);
        addView(smallAttribution);
        actionBar = new ItemActionBar(activity);
        addView(actionBar);

        title.setTypeface(FlipboardManager.instance.getTitleTypeface());
    }

    @Override // OnClickListener
    public void onClick(View view) {
        // Clicks from the action bar are ignored. Any other view that reports here, such as the
        // media images, triggers this item's own click.
        if (!(view instanceof ItemActionBar)) {
            performClick();
        }
    }

    @Override // OnLongClickListener
    public boolean onLongClick(View view) {
        return performLongClick();
    }

    /**
     * Only index 0 returns a view, and only from the action bar while it is not GONE. Every other
     * case returns null, including when only the small attribution shows.
     */
    @Override
    public final View getActionView(int index) {
        switch (index) {
            case 0:
                if (actionBar.getVisibility() != GONE) {
                    return actionBar.getActionView(index);
                } else if (smallAttribution.getVisibility() != GONE) {
                }
                break;
        }
        return null;
    }

    @Override
    public final void setActionClickListener(int index, OnClickListener clickListener) {
        // Only index 0 is supported. The listener goes to the action bar's first action view if
        // one exists, and other indices are ignored.
        switch (index) {
            case 0:
                View view = actionBar.getActionView(index);
                if (view != null) {
                    view.setOnClickListener(clickListener);
                }
                break;
        }
    }

    /**
     * Set the top of the content we want to draw.
     */
    @Override
    public final boolean applyTopInset(int contentTop) {
        // Always accepts the inset and reports true. onMeasure subtracts it from the height
        // budget, and onLayout starts content at it.
        this.contentTop = contentTop;
        return true;
    }

    public void setMustFullBleed(boolean mustFullBleed) {
        this.mustFullBleed = mustFullBleed;
    }

    public void setCanFullBleed(boolean canFullBleed) {
        this.canFullBleed = canFullBleed;
    }

    @Override
    public final boolean isFullBleed() {
        // False until setLayout or the first onMeasure has set a layout.
        return layout != null && layout == PostItemLayout.FULL_BLEED;
    }

    public void setIsGalleryPost(boolean isGalleryPost) {
        this.isGalleryPost = isGalleryPost;
    }

    /**
     * Fills every child from the item and picks the media view. It does not change hasLayout or
     * the stored image width, so a layout fixed earlier still applies.
     */
    @Override
    public final void bind(Section section, FeedItem item) {
        this.item = item;
        this.section = section;
        // Clears any inset from a previous binding. The caller must apply a new inset after bind.
        this.contentTop = 0;

        final String postTitle = item.getStrippedTitle();
        if (postTitle != null) {
            title.setText(postTitle);
        } else {
            // A null title hides the view instead of showing empty text. The same holds for the
            // excerpt below.
            title.setVisibility(GONE);
        }

        final String excerptText = item.getStrippedExcerptText();
        if (excerptText != null) {
            excerpt.setTextWithLanguage(excerptText, item.getLanguage());
        } else {
            excerpt.setVisibility(GONE);
        }

        final FeedItem inlineVideo = item.getInlineH264VideoItem();
        // Inline video is used only when the player is supported. Otherwise the item falls back to
        // image media even if it carries video.
        if (inlineVideo != null && VideoPlayer.isSupported()) {
            video.setVisibility(VISIBLE);
            video.setVideoUrl(inlineVideo.getH264URL());
            Image availableImage = item.getAvailableImage();
            if (availableImage != null) {
                // The video is given the size of the item's image, when one exists, so it can be
                // sized before the stream loads.
                video.setVideoSize(availableImage.getOriginal_width(), availableImage.getOriginal_height());
            }
            mediaView = video;
            image.setVisibility(GONE);
        } else {
            if (item.hasImage()) {
                if (item.getImageAttribution() != null) {
                    hasImageAttribution = true;
                    // The image credit is shown in upper case and marked so that onMeasure
                    // reserves room for it.
                    imageAttribution.setText(item.getImageAttribution().toUpperCase());
                    imageAttribution.setVisibility(VISIBLE);
                }
                loadImage();
            } else {
                image.setVisibility(GONE);
            }
            // mediaView points to the image group even when it is hidden. This keeps it non-null
            // for setLayout and onMeasure.
            mediaView = image;
            video.setVisibility(GONE);
        }

        smallAttribution.bind(section, item);
        actionBar.bind(section, item);

        smallAttribution.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Taps on the small attribution are tracked under the "layout_button" label, using
                // the currently bound item and section.
                ActivityClickTracker.handleClick(PostItemPhone.this.item, PostItemPhone.this.section, activity, "layout_button");
            }
        });

        publisherAttribution.bind(section, item);

        FeedSectionLink topicSectionLink = item.getTopicSectionLink();
        // The topic tag shows only when the link exists and has a non-empty title.
        if (topicSectionLink != null && !TextUtils.isEmpty(topicSectionLink.title)) {
            topicTagView.bind(section, item, topicSectionLink);
            topicTagView.setVisibility(VISIBLE);
        } else {
            topicTagView.setVisibility(GONE);
        }
        topicTagView.setSelected(true);

        // video indicator
        final FeedItem videoItem = item.getInlineH264OrYoutubeVideoItem();
        if (videoItem != null) {
            videoIcon.setVisibility(VISIBLE);
            videoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ad metrics and click tracking are sent before routing, and only when the
                    // item carries those values.
                    if (item.getMetricValues() != null && item.getMetricValues().tap_to_expand != null) {
                        AdTracker.trackMetricValue(item.getMetricValues().tap_to_expand, item.getFlintAd(), true);
                    }

                    if (item.getClickValue() != null) {
                        AdTracker.trackClick(item.getClickValue(), item.getClickTrackingUrls(), item.getFlintAd());
                    }

                    ActivityRouter.handleItemTap(activity, item, section, "layout_video_indicator");
                    // start playback shortly after routing
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (item.getFlintAd() != null) {
                                boolean portrait = item.hasImage() && item.getAvailableImage().aspectRatio() < 1.0f;
                                VideoPlayer.play(activity, videoItem.getH264URL(),item.getMetricValues(), portrait, section);

                            } else {
                                ActivityRouter.playVideo(activity, item, section, "layout_video_indicator", videoItem);
                            }
                        }
                    }, 500);
                }
            });

        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    /**
     * A nonzero value makes onMeasure measure the side media at exactly this width instead of
     * deriving one.
     */
    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public PostItemLayout getLayout() {
        return layout;
    }

    /**
     * Fixes the layout and restyles the children. FULL_BLEED shows the gradient, hides the
     * excerpt, inverts the visible bars and turns the title white, while every other layout uses a
     * black title. Setting hasLayout stops onMeasure from choosing its own layout. The method
     * reads item and mediaView, so it must follow bind.
     */
    public void setLayout(PostItemLayout layout) {
        this.layout = layout;
        hasLayout = true;

        gradient.setVisibility(layout == PostItemLayout.FULL_BLEED ? VISIBLE : GONE);
        // The excerpt is also hidden when the item has no excerpt, so a layout change cannot
        // reveal an empty view.
        excerpt.setVisibility(layout == PostItemLayout.FULL_BLEED || item.getStrippedExcerptText() == null ? GONE : VISIBLE);
        if (smallAttribution.getVisibility() != GONE) {
            smallAttribution.setInverted(layout == PostItemLayout.FULL_BLEED);
        }
        if (actionBar.getVisibility() != GONE) {
            actionBar.setInverted(layout == PostItemLayout.FULL_BLEED);
        }
        if (publisherAttribution.getVisibility() != GONE) {
            publisherAttribution.setInverted(layout == PostItemLayout.FULL_BLEED);
        }

        title.setTextColor(layout == PostItemLayout.FULL_BLEED ?
                ContextCompat.getColor(getContext(), R.color.white) :
                ContextCompat.getColor(getContext(), R.color.black));

        // Only IMAGE_RIGHT reaches the second branch, which hides the image credit and clears its
        // flag. Every other layout resets the excerpt's text padding instead.
        if (layout != PostItemLayout.IMAGE_RIGHT) {
            excerpt.setTextPadding(0, 0, 0);
        } else if (layout != PostItemLayout.IMAGE_RIGHT_FULL_HEIGHT) {
            imageAttribution.setVisibility(GONE);
            hasImageAttribution = false;
        }

        // NO_IMAGE hides the media, and every other layout makes it visible.
        mediaView.setVisibility(layout == PostItemLayout.NO_IMAGE ? GONE : VISIBLE);
        requestLayout();
    }

    /**
     * Measures the children top to bottom while reducing balance, the vertical pixels still free.
     * The bottom bars are measured first, then the layout is resolved if needed, and then the
     * media, title, tag and excerpt are fitted into what remains. The view always takes the full
     * size offered by the specs.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These locals hold the item image's original size and hide the image field and the
        // imageWidth field. The stored media width is reached as this.imageWidth below.
        Image image = item.getAvailableImage() ;
        int imageWidth = image != null ? image.getOriginal_width() : 0;
        int imageHeight = image != null ? image.getOriginal_height() : 0;

        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
        int contentWidth = totalWidth - getPaddingLeft() - getPaddingRight();
        final int contentHeight = totalHeight - getPaddingTop() - getPaddingBottom();

        final float density = activity.getResources().getDisplayMetrics().density;
        // Sizes are converted to dp for the thresholds below. For example, a 720 px content width
        // at density 2 is 360 dp.
        final float availableWidth = contentWidth / density;
        final float availableHeight = contentHeight / density;

        // 100 dp in pixels, for example 200 px at density 2. Gallery posts keep this much height
        // apart from the media.
        final int MIN_IMAGE_SIZE = (int) (100 * density);

        // track how much vertical space is left for different elements of post item
        // balance = contentHeight - requiredHeightForAllElements
        int balance;

        if (layout == PostItemLayout.FULL_BLEED) {
            // FULL_BLEED overlays text on media that fills the whole view, so it ignores the top
            // inset.
            balance = totalHeight;
        } else {
            balance = totalHeight - contentTop;
        }

        // The action bar appears only when the content area is over 180 dp high and over 220 dp
        // wide. Otherwise the small attribution takes its place, provided its title, topic tag or
        // flip button is visible.
        final boolean showActionBar = ((availableHeight > 180) && (availableWidth > 220));
        actionBar.setVisibility(showActionBar ? VISIBLE : GONE);
        if (showActionBar) {
            smallAttribution.setVisibility(GONE);
        } else {
            boolean needAttribution =
                    (smallAttribution.titleTextView.getVisibility() == VISIBLE) ||
                            (smallAttribution.topicTagView.getVisibility() == VISIBLE) ||
                            (smallAttribution.flipButton.getVisibility() == VISIBLE);
            if (needAttribution) {
                smallAttribution.setVisibility(VISIBLE);
            } else {
                smallAttribution.setVisibility(GONE);
            }
        }
        // The standalone topic tag is hidden whenever the small attribution is visible.
        if (this.smallAttribution.getVisibility() == View.VISIBLE) {
            topicTagView.setVisibility(View.GONE);
        }

        // hide publisher if the screen getting small
        publisherAttribution.setVisibility(showActionBar && !TextUtils.isEmpty(publisherAttribution.getText()) ? VISIBLE : GONE);

        if (publisherAttribution.getVisibility() != GONE) {
            publisherAttribution.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
        }

        if (this.smallAttribution.getVisibility() != GONE) {
            // Both bars are measured at totalWidth rather than contentWidth because onLayout
            // places them at x = 0 across the padding.
            this.smallAttribution.measure(MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
            // Only the bottom bars reduce balance here. The publisher's height is subtracted
            // later, per layout.
            balance -= this.smallAttribution.getMeasuredHeight();
        }
        if (actionBar.getVisibility() != GONE) {
            actionBar.measure(MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
            balance -= actionBar.getMeasuredHeight();
        }
        if (videoIcon.getVisibility() != GONE) {
            // Measured unconstrained, so the icon keeps its natural size and is only centred on
            // the media later.
            videoIcon.measure(MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.UNSPECIFIED));
        }


        if (!hasLayout) {
            // On the first pass, a gallery post is turned into a single-image post when the
            // balance minus MIN_IMAGE_SIZE is under 200 dp. At density 2, a 550 px balance leaves
            // 350 px, which is under 400 px, so the post is demoted and loadImage reloads one
            // image.
            if (isGalleryPost && balance - MIN_IMAGE_SIZE < (int) (200 * density)) {
                setIsGalleryPost(false);
                loadImage();
            }
            // resolveLayout gets the content width, the height left after the bars, and the full
            // height for the full-bleed ratio.
            layout = resolveLayout(contentWidth, balance, totalHeight, item, mustFullBleed, canFullBleed, isGalleryPost);
            setLayout(layout);
        }

        if (layout == PostItemLayout.NO_IMAGE || layout == PostItemLayout.IMAGE_RIGHT) {
            // These two layouts start at paddingTop plus contentTop in onLayout, so the top
            // padding is taken from the budget too.
            balance = Math.max(0, balance - getPaddingTop());
        }

        // imageWidth here is the local original width, so an image without size skips this block.
        // The media spans the full view width, and its height is capped at what remains below the
        // publisher row, minus MIN_IMAGE_SIZE for gallery posts.
        if (imageWidth > 0 && layout == PostItemLayout.IMAGE_TOP) {
            if (hasImageAttribution) {
                // The image credit may use at most half the remaining balance.
                imageAttribution.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(balance / 2, MeasureSpec.AT_MOST));
                balance = Math.max(0, balance - imageAttribution.getMeasuredHeight());
            }
            int balanceBelowPublisher = balance - publisherAttribution.getMeasuredHeight();
            int mediaHeight = isGalleryPost ? balanceBelowPublisher - MIN_IMAGE_SIZE : balanceBelowPublisher;
            mediaView.measure(MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mediaHeight, MeasureSpec.AT_MOST));
            // A credit wider than the media is measured again at the media's width, keeping its
            // height.
            if (imageAttribution.getMeasuredWidth() > mediaView.getMeasuredWidth()) {
                imageAttribution.measure(MeasureSpec.makeMeasureSpec(mediaView.getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(imageAttribution.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
            balance = Math.max(0, balanceBelowPublisher - mediaView.getMeasuredHeight());
        }
        // Counts the raw title, not the stripped one that is displayed.
        int characters = 0;
        if (item.getTitle() != null) {
            characters = item.getTitle().length();
        }

        int titleDimen;

        // The starting title size comes from the content area in dp. For example, 360 by 300 dp is
        // neither large nor tiny, and its height is under 370, so it gets the small size.
        if(availableWidth > 500 && availableHeight > 250) {
            titleDimen = R.dimen.section_post_title_large;
        } else if(availableWidth < 200 || availableHeight < 130) {
            titleDimen = R.dimen.section_post_title_tiny;
        } else if(availableHeight < 370) {
            titleDimen = R.dimen.section_post_title_small;
        } else {
            titleDimen = R.dimen.section_post_title_normal;
        }
        // fitTitleSize may step the size down until the estimated title fits the width and the
        // remaining balance.
        titleDimen = fitTitleSize(titleDimen, contentWidth, characters, balance);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(titleDimen));

        if (layout == PostItemLayout.FULL_BLEED) {
            // In FULL_BLEED the media fills the whole view, padding included, and all text is
            // drawn over it.
            mediaView.measure(MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));

            if (title.getVisibility() == View.VISIBLE) {
                title.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(balance, MeasureSpec.AT_MOST));
                balance = Math.max(0, balance - title.getMeasuredHeight());
            }

            if (topicTagView.getVisibility() == View.VISIBLE) {
                topicTagView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.UNSPECIFIED));
                // The tag is dropped when the balance cannot hold it plus its bottom gap.
                if (balance < topicTagView.getMeasuredHeight() + topicTagPaddingBottom) {
                    topicTagView.setVisibility(View.GONE);
                } else {
                    balance = Math.max(0, balance - topicTagView.getMeasuredHeight());
                }
            }

            // The gradient covers the text area: the title, six base gaps, the tag and its gap,
            // and whichever bars and publisher row are shown. It is anchored to the bottom of the
            // media in onLayout.
            int height = title.getMeasuredHeight() + 6 * space +
                    (topicTagView.getMeasuredHeight() + topicTagPaddingBottom);
            if (smallAttribution.getVisibility() != GONE) {
                height += smallAttribution.getMeasuredHeight();
            }
            if (actionBar.getVisibility() != GONE) {
                height += actionBar.getMeasuredHeight();
            }
            if (publisherAttribution.getVisibility() != GONE) {
                height += publisherAttribution.getMeasuredHeight();
            }
            gradient.measure(MeasureSpec.makeMeasureSpec(mediaView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY));
        } else {
            // IMAGE_RIGHT_FULL_HEIGHT skips these two steps because its title and tag are measured
            // later, in the narrower column beside the image.
            if (title.getVisibility() == View.VISIBLE && layout != PostItemLayout.IMAGE_RIGHT_FULL_HEIGHT) {
                title.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(balance, MeasureSpec.AT_MOST));
                balance = Math.max(0, balance - title.getMeasuredHeight());
            }
            if (topicTagView.getVisibility() == View.VISIBLE && layout != PostItemLayout.IMAGE_RIGHT_FULL_HEIGHT) {
                topicTagView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.UNSPECIFIED));
                // In IMAGE_TOP the tag is drawn over the bottom of the image, so it is always kept
                // and takes no balance.
                if (balance < topicTagView.getMeasuredHeight() + topicTagPaddingBottom && layout != PostItemLayout.IMAGE_TOP) {
                    topicTagView.setVisibility(View.GONE);
                } else if (layout != PostItemLayout.IMAGE_TOP) {
                    balance -= topicTagView.getMeasuredHeight() + topicTagPaddingBottom;
                }
            }
        }

        // Leaves one gap below the title block.
        balance = Math.max(0, balance - space);

        // The media starts at half the content width, with its height scaled by the image's aspect
        // ratio. For example, content width 600 and an 800x600 image give width 300 and height
        // 225. With a balance of only 200, the height becomes 200 and the width 200*800/600 = 266.
        if (layout == PostItemLayout.IMAGE_RIGHT) {
            int width = contentWidth / 2;
            int scaledHeight = (width * imageHeight) / imageWidth;
            if (scaledHeight > balance) {
                scaledHeight = balance;
                width = (scaledHeight * imageWidth) / imageHeight;
                // A stored media width overrides the derived one, which keeps the column steady
                // across passes.
                if (this.imageWidth != 0) {
                    width = this.imageWidth;
                }

                // A column of 100 px or less is collapsed to zero size instead of drawing a tiny
                // image.
                if (width > 100) {
                    int mediaHeight = balance;
                    if (hasImageAttribution) {
                        imageAttribution.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(balance, MeasureSpec.AT_MOST));
                        mediaHeight -= imageAttribution.getMeasuredHeight();
                    }
                    mediaView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mediaHeight, MeasureSpec.EXACTLY));
                    this.imageWidth = mediaView.getMeasuredWidth();
                } else {
                    mediaView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                }
            } else {
                // With no stored width, the media may come out narrower than the target. A stored
                // width is enforced exactly.
                int mediaWidthMode = MeasureSpec.AT_MOST;
                if (this.imageWidth != 0) {
                    width = this.imageWidth;
                    mediaWidthMode = MeasureSpec.EXACTLY;
                }
                if (hasImageAttribution) {
                    imageAttribution.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.AT_MOST));
                }
                int mediaHeight = hasImageAttribution ? scaledHeight - imageAttribution.getMeasuredHeight() : scaledHeight;
                mediaView.measure(MeasureSpec.makeMeasureSpec(width, mediaWidthMode), MeasureSpec.makeMeasureSpec(mediaHeight, MeasureSpec.EXACTLY));
                // Stored so that later passes and onLayout use the same column width.
                this.imageWidth = mediaView.getMeasuredWidth();
                if (hasImageAttribution && imageAttribution.getMeasuredWidth() > mediaView.getMeasuredWidth()) {
                    imageAttribution.measure(MeasureSpec.makeMeasureSpec(mediaView.getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.AT_MOST));
                }
            }

            if (excerpt.getVisibility() == View.VISIBLE) {
                // onLayout puts the excerpt below the publisher row and the media at the title's
                // bottom. So the media's bottom, measured from the excerpt's top, is the media
                // height plus the gap and the credit, minus the publisher row and its gap. This
                // value and the width left of the image go to setTextPosition.
                int excerptTop = mediaView.getMeasuredHeight() + space;
                if (hasImageAttribution) {
                    excerptTop += imageAttribution.getMeasuredHeight();
                }
                if (publisherAttribution.getVisibility() != GONE) {
                    excerptTop -= publisherAttribution.getMeasuredHeight() + space;
                }
                excerpt.setTextPosition(FLStaticTextView.Alignment.LEFT, contentWidth - mediaView.getMeasuredWidth() - space, excerptTop);
                int excerptHeight = Math.max(0, balance - publisherAttribution.getMeasuredHeight() - space);
                excerpt.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(excerptHeight, MeasureSpec.AT_MOST));
            }

            if (layout == PostItemLayout.IMAGE_RIGHT && publisherAttribution.getVisibility() != GONE) {
                // The publisher row gets the width left beside the media. For example, 720 minus a
                // 300 px image minus three 8 px gaps gives 396.
                int publisherWidth = (totalWidth - mediaView.getMeasuredWidth()) - (3 * space);
                publisherAttribution.measure(MeasureSpec.makeMeasureSpec(publisherWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(publisherAttribution.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        } else {
            if (layout == PostItemLayout.IMAGE_RIGHT_FULL_HEIGHT) {
                // The image runs down the full content height, minus the bottom bars.
                int availableHeightForImage = contentHeight;
                if (smallAttribution.getVisibility() != GONE) {
                    availableHeightForImage -= smallAttribution.getMeasuredHeight();
                }
                if (actionBar.getVisibility() != GONE) {
                    availableHeightForImage -= actionBar.getMeasuredHeight();
                }

                Image prominentImage = item.getAvailableImage();
                // image takes at most 2/5 of the width
                int mediaWidth = Math.min(prominentImage.getOriginal_width() * availableHeightForImage / prominentImage.getOriginal_height(),
                        contentWidth * 2 / 5);
                int mediaWidthMode;
                if (this.imageWidth != 0) {
                    mediaWidth = this.imageWidth;
                    mediaWidthMode = MeasureSpec.EXACTLY;
                } else {
                    mediaWidthMode = MeasureSpec.AT_MOST;
                }
                if (mediaWidth > 100) {
                    mediaView.measure(MeasureSpec.makeMeasureSpec(mediaWidth, mediaWidthMode), MeasureSpec.makeMeasureSpec(availableHeightForImage, MeasureSpec.EXACTLY));
                } else {
                    mediaView.measure(MeasureSpec.makeMeasureSpec(0, mediaWidthMode), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                }

                this.imageWidth = mediaView.getMeasuredWidth();

                // adjust title size if needed
                titleDimen = fitTitleSize(titleDimen, contentWidth - this.imageWidth - space, characters, balance);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(titleDimen));

                // From here on, the title, tag and excerpt are measured in the column left of the
                // image.
                contentWidth -= mediaView.getMeasuredWidth() + space;
                if (title.getVisibility() == View.VISIBLE) {
                    title.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(balance, MeasureSpec.AT_MOST));
                    balance = Math.max(0, balance - title.getMeasuredHeight());
                }

                if (topicTagView.getVisibility() == View.VISIBLE) {
                    topicTagView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.UNSPECIFIED));
                    if (balance < topicTagView.getMeasuredHeight() + topicTagPaddingBottom) {
                        topicTagView.setVisibility(View.GONE);
                    } else {
                        balance -= topicTagView.getMeasuredHeight() + topicTagPaddingBottom;
                    }
                }

                if (publisherAttribution.getVisibility() != GONE) {
                    // The publisher row sits in the text column, so its width excludes the stored
                    // media width and three gaps.
                    publisherAttribution.measure(MeasureSpec.makeMeasureSpec(totalWidth - this.imageWidth - (3 * space), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(publisherAttribution.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
            }
            balance = Math.max(0, balance - space);
            if (excerpt.getVisibility() == View.VISIBLE) {
                // IMAGE_TOP already subtracted the publisher row while sizing its media.
                if (layout != PostItemLayout.IMAGE_TOP) {
                    balance -= publisherAttribution.getMeasuredHeight() + space;
                }
                balance = Math.max(0, balance);
                excerpt.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(balance, MeasureSpec.AT_MOST));
            }
        }

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed in this view's own coordinates, so only the size of the bounds
        // matters.
        final int width = right - left;
        final int height = bottom - top;

        final int leftEdge = getPaddingLeft();
        int currentTop = getPaddingTop();

        // The small attribution sits at the very bottom, with the action bar stacked above it.
        // Both start at x = 0, and currentBottom ends up at the top of the higher one.
        int currentBottom = height;
        if (this.smallAttribution.getVisibility() != GONE) {
            currentBottom = height - this.smallAttribution.getMeasuredHeight();
            this.smallAttribution.layout(0, currentBottom, this.smallAttribution.getMeasuredWidth(), height);
        }
        if (actionBar.getVisibility() != GONE) {
            currentBottom -= actionBar.getMeasuredHeight();
            actionBar.layout(0, currentBottom, actionBar.getMeasuredWidth(), height);
        }
        if (layout == PostItemLayout.IMAGE_TOP) {
            // Content starts at the inset, not at the padding, because the media spans the top
            // edge from x = 0.
            currentTop = contentTop;

            mediaView.layout(0, currentTop, 0 + mediaView.getMeasuredWidth(), currentTop + mediaView.getMeasuredHeight());
            if (videoIcon.getVisibility() != GONE) {
                layoutVideoIcon(0, currentTop);
            }
            currentTop += mediaView.getMeasuredHeight();
            if (topicTagView.getVisibility() != GONE) {
                // The tag is drawn over the bottom-left corner of the media, one gap in from the
                // edge.
                topicTagView.layout(0 + space,
                        currentTop - topicTagView.getMeasuredHeight() - topicTagPaddingBottom,
                        0 + space + topicTagView.getMeasuredWidth(),
                        currentTop - topicTagPaddingBottom);
            }
            if (hasImageAttribution) {
                // The credit is right-aligned to the media's right edge, moved left by the left
                // padding, and placed just below the media.
                int attributionLeft = (0 + mediaView.getMeasuredWidth()) - imageAttribution.getMeasuredWidth() - getPaddingLeft();
                imageAttribution.layout(attributionLeft, currentTop, attributionLeft + imageAttribution.getMeasuredWidth(), currentTop + imageAttribution.getMeasuredHeight());
                currentTop += imageAttribution.getMeasuredHeight();
            }
            currentTop += space;

            if (title.getVisibility() == View.VISIBLE) {
                title.layout(leftEdge, currentTop, leftEdge + title.getMeasuredWidth(), currentTop + title.getMeasuredHeight());
                currentTop += title.getMeasuredHeight() + space;
            }

            if (publisherAttribution.getVisibility() != GONE) {
                publisherAttribution.layout(leftEdge, currentTop, leftEdge + publisherAttribution.getMeasuredWidth(), currentTop + publisherAttribution.getMeasuredHeight());
                currentTop += publisherAttribution.getMeasuredHeight() + space;
            }

            if (excerpt.getVisibility() == View.VISIBLE) {
                excerpt.layout(leftEdge, currentTop, leftEdge + excerpt.getMeasuredWidth(), currentTop + excerpt.getMeasuredHeight());
            }
        } else if (layout == PostItemLayout.FULL_BLEED) {
            mediaView.layout(0, 0, mediaView.getMeasuredWidth(), mediaView.getMeasuredHeight());
            if (videoIcon.getVisibility() != GONE) {
                layoutVideoIcon(0, 0);
            }

            // textBottom starts at the media's bottom. The gradient is anchored there, and the
            // text above it stacks upward from that point.
            int textBottom = mediaView.getMeasuredHeight();
            int gradientHeight = gradient.getMeasuredHeight();
            gradient.layout(0, textBottom - gradientHeight, mediaView.getMeasuredWidth(), textBottom);

            textBottom = textBottom - space;

            if (publisherAttribution.getVisibility() != GONE) {
                // The publisher row sits directly above the bottom bars, one gap up.
                currentBottom = currentBottom - (publisherAttribution.getMeasuredHeight() + space);
                publisherAttribution.layout(leftEdge, currentBottom, leftEdge + publisherAttribution.getMeasuredWidth(), currentBottom + publisherAttribution.getMeasuredHeight());
            }
            if (hasImageAttribution) {
                int attributionLeft = (leftEdge + mediaView.getMeasuredWidth()) - imageAttribution.getMeasuredWidth();
                imageAttribution.layout(attributionLeft, textBottom, attributionLeft + imageAttribution.getMeasuredWidth(), textBottom + imageAttribution.getMeasuredHeight());
                textBottom = textBottom - imageAttribution.getMeasuredHeight();
            }
            int titleTop;
            if (title.getVisibility() == View.VISIBLE) {
                // Above the bars when the small attribution is hidden or has its own title.
                // Otherwise the title sits on textBottom, above the image credit.
                if (smallAttribution.getVisibility() == GONE || smallAttribution.hasTitle) {
                    titleTop = currentBottom - space - title.getMeasuredHeight();
                } else {
                    titleTop = textBottom - title.getMeasuredHeight();
                }
                title.layout(leftEdge, titleTop, leftEdge + title.getMeasuredWidth(), titleTop + title.getMeasuredHeight());
                textBottom = titleTop;
            }

            if (topicTagView.getVisibility() != GONE) {
                topicTagView.layout(leftEdge,
                        textBottom - topicTagView.getMeasuredHeight() - topicTagPaddingBottom,
                        leftEdge + topicTagView.getMeasuredWidth(),
                        textBottom - topicTagPaddingBottom);
            }

        } else if (layout == PostItemLayout.IMAGE_RIGHT || layout == PostItemLayout.NO_IMAGE) {
            // The inset and the top padding both shift the stack. The tag and title span the
            // width, and the media then sits at the right edge beside the publisher row and the
            // excerpt.
            int nextTop = contentTop + currentTop;

            if (topicTagView.getVisibility() != GONE) {
                topicTagView.layout(leftEdge, nextTop, leftEdge + topicTagView.getMeasuredWidth(), nextTop + topicTagView.getMeasuredHeight());
                nextTop += topicTagView.getMeasuredHeight() + topicTagPaddingBottom;
            }

            if (title.getVisibility() != GONE) {
                title.layout(leftEdge, nextTop, leftEdge + title.getMeasuredWidth(), nextTop + title.getMeasuredHeight());
                nextTop += title.getMeasuredHeight() + space;
            }

            int attributionLeft = leftEdge;
            if (mediaView.getVisibility() != GONE) {
                int imageLeft = (width - space) - mediaView.getMeasuredWidth();
                // When the item asks for swapped sides, the image moves to the left gap and the
                // publisher row moves to the right edge.
                if (ItemLayoutHelper.shouldSwapSides(item)) {
                    attributionLeft = width - space - publisherAttribution.getMeasuredWidth();
                    imageLeft = space;
                }
                mediaView.layout(imageLeft, nextTop, imageLeft + mediaView.getMeasuredWidth(), nextTop + mediaView.getMeasuredHeight());
                // The play icon is centred on the media only when it fits with one gap of margin.
                if (videoIcon.getVisibility() != GONE && videoIconFits()) {
                    layoutVideoIcon(imageLeft, nextTop);
                }
                int bottomOfImage = mediaView.getBottom();
                if (imageAttribution.getVisibility() != GONE) {
                    bottomOfImage += space;
                    imageAttribution.layout(imageLeft, bottomOfImage, imageLeft + imageAttribution.getMeasuredWidth(), bottomOfImage + imageAttribution.getMeasuredHeight());
                }
            }
            if (publisherAttribution.getVisibility() != GONE) {
                publisherAttribution.layout(attributionLeft, nextTop, attributionLeft + publisherAttribution.getMeasuredWidth(), nextTop + publisherAttribution.getMeasuredHeight());
                nextTop += publisherAttribution.getMeasuredHeight() + space;
            }

            excerpt.layout(leftEdge, nextTop, leftEdge + excerpt.getMeasuredWidth(), nextTop + excerpt.getMeasuredHeight());
        } else if (layout == PostItemLayout.IMAGE_RIGHT_FULL_HEIGHT) {
            // The media is pinned to the right edge, one gap in, and runs down from the top of the
            // content. The text column stacks on the left from the same top.
            final int mediaTop = contentTop + currentTop;
            final int mediaRight = width - space;
            final int mediaLeft = mediaRight - mediaView.getMeasuredWidth();
            final int mediaBottom = mediaTop + mediaView.getMeasuredHeight();
            mediaView.layout(mediaLeft, mediaTop, mediaRight, mediaBottom);
            if (videoIcon.getVisibility() != GONE && videoIconFits()) {
                layoutVideoIcon(mediaLeft, mediaTop);
            }

            int nextTop = mediaTop;
            if (topicTagView.getVisibility() != GONE) {
                topicTagView.layout(leftEdge, nextTop, leftEdge + topicTagView.getMeasuredWidth(), nextTop + topicTagView.getMeasuredHeight());
                nextTop += topicTagView.getMeasuredHeight() + topicTagPaddingBottom;
            }

            title.layout(leftEdge, nextTop, leftEdge + title.getMeasuredWidth(), nextTop + title.getMeasuredHeight());
            nextTop = nextTop + title.getMeasuredHeight() + space;

            if (publisherAttribution.getVisibility() != GONE) {
                publisherAttribution.layout(leftEdge, nextTop, leftEdge + publisherAttribution.getMeasuredWidth(), nextTop + publisherAttribution.getMeasuredHeight());
                nextTop += publisherAttribution.getMeasuredHeight() + space;
            }

            excerpt.layout(leftEdge, nextTop, leftEdge + excerpt.getMeasuredWidth(), nextTop + excerpt.getMeasuredHeight());
        }
    }

    /**
     * Static, so it can pick a layout without an instance. Checks run in order: gallery, forced
     * full bleed, too little room or no image, full bleed by image size, then image on top or
     * beside the text. Widths and heights come in pixels and are compared in dp.
     */
    public static PostItemLayout resolveLayout(int constrainedWidthPx, int balance, int height, FeedItem item, boolean mustFullBleed, boolean canFullBleed, boolean isGalleryPost) {
        float density = AppInfo.INSTANCE.getResources().getDisplayMetrics().density;
        int constrainedWidthDp = (int) (constrainedWidthPx / density);
        int constrainedHeightDp = (int) (balance / density);

        PostItemLayout newLayout;
        if (isGalleryPost) {
            newLayout = PostItemLayout.IMAGE_TOP;
        } else if (mustFullBleed) {
            newLayout = PostItemLayout.FULL_BLEED;
        } else if (!item.hasImage() || constrainedWidthPx == 0 || balance == 0 || (constrainedWidthDp * constrainedHeightDp < 21000)) {
            newLayout = PostItemLayout.NO_IMAGE;
        } else {
            Image prominentImage = item.getAvailableImage();
            int imageWidth = prominentImage != null ? prominentImage.getOriginal_width() : 0;
            int imageHeight = prominentImage != null ? prominentImage.getOriginal_height() : 0;

            if (imageWidth == 0 || imageHeight == 0) {
                newLayout = PostItemLayout.NO_IMAGE;
            } else {
                int maxHeightDp = (int) (height / density);
                float expectedImageHeightPx = (float) imageHeight / (float) imageWidth * constrainedWidthPx;
                float expectedImageHeightDp = expectedImageHeightPx / density;
                // Compares the image's original pixel width with the content width in dp divided
                // by 1.3. For a 360 dp width, any image wider than 276 px counts as large.
                boolean largeImage = imageWidth > constrainedWidthDp / 1.3;

                // Full bleed needs permission, a large image, and a width-scaled height over 70%
                // of the view height. A graphic is excluded unless it has inline video. For
                // example, at density 2 a 1200x900 image across 720 px is 270 dp tall, and 270/640
                // = 0.42 fails the 70% test.
                if (canFullBleed && expectedImageHeightDp / maxHeightDp > 0.7 && largeImage &&
                        !(prominentImage.isGraphic() && item.getInlineH264VideoItem() == null)) {
                    newLayout = PostItemLayout.FULL_BLEED;
                } else {
                    // The dp height left below an image scaled to full width. For example, a 1000
                    // px balance minus 540 px at density 2 leaves 230 dp.
                    int roomForText = (int) ((balance - expectedImageHeightPx) / density);

                    int heightRequiredForText = 0;

                    // Reserves 40 dp for a title over 3 characters and 80 dp for one over 30.
                    if (item.getStrippedTitle() != null) {
                        if (item.getStrippedTitle().length() > 3) {
                            heightRequiredForText += 40;
                        }
                        if (item.getStrippedTitle().length() > 30) {
                            heightRequiredForText += 40;
                        }
                    }

                    if (roomForText > heightRequiredForText && imageWidth > imageHeight && largeImage) {
                        // image is wider than it is tall, so put it across top
                        // only if there's room for the text
                        newLayout = PostItemLayout.IMAGE_TOP;
                    } else if (constrainedHeightDp < 180 || ((float) imageWidth / (float) imageHeight * constrainedHeightDp / constrainedWidthDp) <= 0.5f) {
                        // too little height, or the image is narrow for the available area
                        newLayout = PostItemLayout.IMAGE_RIGHT_FULL_HEIGHT;
                    } else {
                        newLayout = PostItemLayout.IMAGE_RIGHT;
                    }
                }
            }
        }
        return newLayout;
    }

    @Override
    public void setCarouselPageActive(boolean active) {
        if(video.getVisibility() == VISIBLE && VideoPlayer.isSupported()) {
            video.setPageActive(active);
            video.setAutoPlay(active);

            if (active) {
                video.play();
            } else {
                video.pause();
            }
        }
    }

    /** Try and fit the post's title with the text size specified by titleDimen. Return an adjusted titleDimen.
     * The title may use at most the title view's max lines. Otherwise, needs to adjust. */
    private int fitTitleSize(int titleDimen, final int availableWidth, int characters, int availableHeight) {
        // The estimate assumes about 1.8 characters per pixel of size per pixel of width. For
        // example, width 600 at size 40 gives 27 characters per line, so 80 characters need 3
        // lines. That fits if the title allows 3 lines and 120 px of height is available.
        // Otherwise the size steps from large to normal, small and tiny.
        boolean sizeFits = false;
        int currentDimen = activity.getResources().getDimensionPixelSize(titleDimen);
        do {
            int linesCount = title.getMaxLines();
            int estimatedCharactersPerLine = (int) ((availableWidth * 1.8) / currentDimen);
            int estimatedLines = (int) Math.ceil((float) characters / (float) estimatedCharactersPerLine);
            sizeFits = estimatedLines <= linesCount && currentDimen * estimatedLines <= availableHeight;
            // Tiny is the floor. It is returned even when the title still does not fit.
            if (!sizeFits && titleDimen != R.dimen.section_post_title_tiny) {
                switch (titleDimen) {
                    case R.dimen.section_post_title_large:
                        titleDimen = R.dimen.section_post_title_normal;
                        break;
                    case R.dimen.section_post_title_normal:
                        titleDimen = R.dimen.section_post_title_small;
                        break;
                    case R.dimen.section_post_title_small:
                        titleDimen = R.dimen.section_post_title_tiny;
                        break;

                }
                currentDimen = activity.getResources().getDimensionPixelSize(titleDimen);
            } else {
                break;
            }
        } while (!sizeFits);
        return titleDimen;
    }

    /**
     * Gallery posts ask for up to four croppable images. Other posts use the single available
     * image. Nothing is set when the list is empty.
     */
    private void loadImage() {
        List<Image> images;
        if (isGalleryPost) {
            images = item.getCroppableImages(4);
        } else {
            images = item.hasImage() ? Collections.singletonList(item.getAvailableImage()) : Collections.<Image>emptyList();
        }

        if (images.size() > 0) {
            image.setImages(images, this, this);
        }
    }

    /**
     * Centres the play icon on the media whose top-left corner is given. It uses measured sizes,
     * so it must run after both views are measured.
     */
    private void layoutVideoIcon(int mediaLeft, int mediaTop) {
        int left = mediaLeft + (mediaView.getMeasuredWidth() - videoIcon.getMeasuredWidth()) / 2;
        int top = mediaTop + (mediaView.getMeasuredHeight() - videoIcon.getMeasuredHeight()) / 2;
        videoIcon.layout(left, top, left + videoIcon.getMeasuredWidth(), top + videoIcon.getMeasuredHeight());
    }

    /**
     * True when the icon plus one gap fits inside the media in both directions. For example, a 48
     * px icon with an 8 px gap needs media at least 56 by 56 px.
     */
    private boolean videoIconFits() {
        int width = videoIcon.getMeasuredWidth() + space;
        int height = videoIcon.getMeasuredHeight() + space;
        return (width <= mediaView.getMeasuredWidth() && height <= mediaView.getMeasuredHeight());
    }
}
