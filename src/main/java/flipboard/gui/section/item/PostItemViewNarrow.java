package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.ItemLayoutView;
import flipboard.gui.section.AttributionSmall;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.AdTracker;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ActivityClickTracker;
import flipboard.util.ActivityRouter;
import flipboard.util.ContentCacheUtil;
import flipboard.util.VideoPlayer;

/**
 * A compact feed cell with an image on top, a title below it and a small attribution at the
 * bottom. bind fills the children from the item, hides the title or image when the item lacks
 * them, and wires taps on the video indicator and the attribution. onMeasure sizes the attribution
 * first and gives the image whatever height remains after the title. onMeasure also sets spacing,
 * which onLayout reads, and may hide the video indicator when it would not fit inside the image.
 */
public class PostItemViewNarrow extends ItemLayoutView implements SectionItemView {

    @BindView(R.id.image) FLMediaView image;
    @BindView(R.id.title) FLTextView title;
    @BindView(R.id.small_attribution) AttributionSmall smallAttribution;
    @BindView(R.id.post_item_video_indicator) ImageView videoIcon;
    FlipboardActivity activity;
    private FeedItem item;
    private int spacing;

    public PostItemViewNarrow(Context context) {
        super(context);
    }

    public PostItemViewNarrow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostItemViewNarrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The view must be inflated inside a FlipboardActivity; the stored activity is passed to
        // every tap handler below.
        activity = (FlipboardActivity) getContext();
        // Fills the @BindView fields, which the next line already needs.
        ButterKnife.bind(this);
        title.setTypeface(FlipboardManager.instance.getTypeface());
    }

    @Override
    public final void bind(final Section section, final FeedItem item) {
        this.item = item;
        setTag(item);

        String decodedTitle = item.getStrippedTitle();
        // A null stripped title hides the title view, and onMeasure and onLayout then skip it.
        if (decodedTitle != null) {
            title.setText(decodedTitle);

        } else {
            title.setVisibility(View.GONE);
        }

        if (item.hasImage()) {
            Image img = item.getAvailableImage();
            if (img != null) {
                // An image whose original hints contain "nocrop" is scaled to fit whole instead of
                // keeping the view's current scale type.
                if (img.getOriginal_hints() != null && img.getOriginal_hints().contains("nocrop")) {
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                // A light grey box shows in the image view until the load completes.
                ContentCacheUtil.with(getContext()).load(img).placeholder(R.drawable.light_gray_box).into(image);
            }
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.GONE);
        }

        // The indicator is shown only when the item carries an inline H.264 or YouTube video item;
        // otherwise bind leaves its visibility unchanged.
        final FeedItem videoItem = item.getInlineH264OrYoutubeVideoItem();
        if (videoItem != null) {
            videoIcon.setVisibility(View.VISIBLE);
            videoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Ad metrics are reported before the tap is routed, each one only when the
                    // item supplies that value.
                    if (item.getMetricValues() != null && item.getMetricValues().tap_to_expand  != null) {
                        AdTracker.trackMetricValue(item.getMetricValues().tap_to_expand, item.getFlintAd(), true);
                    }
                    if (item.getClickValue() != null) {
                        AdTracker.trackClick(item.getClickValue(), item.getClickTrackingUrls(), item.getFlintAd());
                    }
                    ActivityRouter.handleItemTap(activity, item, section, "layout_video_indicator");
                    // Playback starts 500 ms after the tap has been routed. Ad items go straight
                    // to the video player with the H.264 URL, and all other items go through the
                    // router with the video item.
                    v.postDelayed(new Runnable() {
                        public void run() {
                            if (item.getFlintAd() != null) {
                                // Portrait means the available image is taller than it is wide,
                                // for example an aspect ratio of 0.75.
                                boolean portrait = item.hasImage() && item.getAvailableImage().aspectRatio() < 1.0f;
                                VideoPlayer.play(activity, videoItem.getH264URL(), item.getMetricValues(), portrait, section);
                            } else {
                                ActivityRouter.playVideo(activity, item, section, "layout_video_indicator", videoItem);
                            }
                        }
                    }, 500);
                }
            });
        }

        smallAttribution.bind(section, item);
        // A tap on the attribution is reported as a "layout_button" click for the same item and
        // section.
        smallAttribution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityClickTracker.handleClick(item, section, activity, "layout_button");
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Read again on every measure; onLayout uses this field, so a layout before the first
        // measure would use 0.
        spacing = getContext().getResources().getDimensionPixelSize(R.dimen.item_space);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The attribution is measured first because its height comes off the space left for the
        // title and image.
        measureChildView(smallAttribution, widthMeasureSpec, heightMeasureSpec);

        // Example: height 500, a 40-high attribution and spacing 10 leave 450 for the title and
        // image.
        int heightAvailable = height - smallAttribution.getMeasuredHeight() - spacing;
        if (title.getVisibility() != View.GONE) {
            title.measure(
                    View.MeasureSpec.makeMeasureSpec(width - spacing * 2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightAvailable, MeasureSpec.AT_MOST));

            // Continuing the example, a 60-high title leaves 450 - 70 = 380, and the image is
            // measured to exactly that height.
            heightAvailable -= title.getMeasuredHeight() + spacing;
        }

        image.measure(
                View.MeasureSpec.makeMeasureSpec(width - spacing * 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightAvailable, MeasureSpec.EXACTLY));

        if (videoIcon.getVisibility() != View.GONE) {
            videoIcon.measure(
                    View.MeasureSpec.makeMeasureSpec(width - spacing * 2, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            // The indicator must fit inside the image with a spacing margin in both directions. If
            // it does not, it is hidden until a later bind finds a video item.
            boolean fits = videoIcon.getMeasuredWidth() + spacing <= image.getMeasuredWidth()
                    && videoIcon.getMeasuredHeight() + spacing <= image.getMeasuredHeight();
            if (!fits) {
                videoIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = spacing;
        int top = spacing;

        int width = r - l;
        int height = b - t;

        layoutFromBottom(smallAttribution, height, 0, smallAttribution.getMeasuredWidth(), Gravity.CENTER);

        if (image.getVisibility() == View.VISIBLE) {
            layoutFromLeft(image, left, top, top + image.getMeasuredHeight(), Gravity.CENTER);
            // The indicator is centred across the full width, for example (300 - 40) / 2 = 130,
            // and spans the same vertical band as the image.
            layoutFromLeft(videoIcon, (width - videoIcon.getMeasuredWidth()) / 2, top, top + image.getMeasuredHeight(), Gravity.CENTER);
            // The title starts one spacing below the image; without an image it starts at the top
            // spacing.
            top += image.getMeasuredHeight() + spacing;
        }

        if (title.getVisibility() != View.GONE) {
            layoutFromLeft(title, left, top, top + title.getMeasuredHeight(), Gravity.CENTER);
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

    @Override
    public final View getActionView(int actionButtonType) {
        return null;
    }

    @Override
    public final void setActionClickListener(int actionButtonType, View.OnClickListener listener) {

    }

    @Override
    public final boolean applyTopInset(int topInset) {
        return false;
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

}
