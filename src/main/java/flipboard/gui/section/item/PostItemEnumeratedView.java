/*
 * Shows a numbered feed item. bind copies the title, the excerpt and the stored number into three
 * child text views found at inflation, and onMeasure and onLayout place them by hand. onMeasure
 * picks the orientation from the tablet check and stores it in a field that onLayout reads, so
 * layout relies on a measure pass having run first. On tablets the number sits to the left and the
 * text column loses its width plus the spacing; elsewhere the number sits on top and the text
 * loses its height. setNumber must be called before bind, since bind only reads the stored number.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.FeedItemTextFormatter;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A numbered post cell. The number, title and excerpt sit side by side on isTablet() devices and
 * are stacked vertically otherwise.
 */
public class PostItemEnumeratedView extends ViewGroup implements SectionItemView {
    private final int space;

    public PostItemEnumeratedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // item_space serves as the padding on phones, as the gap beside the number on tablets, and
        // as the gap between title and excerpt.
        space = getResources().getDimensionPixelSize(R.dimen.item_space);
        // Tablets get no padding from this constructor, so their layout starts from whatever
        // padding the XML sets.
        if (!AppInfo.INSTANCE.isTablet()) {
            setPadding(space, space, space, space);
        }
    }

    FeedItem item;
    FLStaticTextView postNumber;
    FLStaticTextView title;
    FLStaticTextView excerpt;
    private int number;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        title = findViewById(R.id.title);
        excerpt = findViewById(R.id.excerpt);
        postNumber = findViewById(R.id.post_number);
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        this.item = item;
        setTag(item);

        String titleText = FeedItemTextFormatter.getTitleText(item);
        title.setText(titleText);
        excerpt.setText(FeedItemTextFormatter.getExcerptText(item));
        // Shows the value last given to setNumber; a view that never had it set shows 0.
        postNumber.setText(String.valueOf(number));
    }

    /**
     * Only stores the value; it reaches the screen on the next bind.
     */
    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Set by onMeasure to one of the Orientation constants and read by onLayout; it stays 0 until
     * the first measure.
     */
    private int orientation;

    static final class Orientation {
        public static final int horizontal = 1;
        public static final int vertical = 2;

        private static final int[] values = new int[]{horizontal, vertical};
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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The number is measured UNSPECIFIED so it takes its natural size, and that size decides
        // how much width or height is left for the text.
        postNumber.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        int textWidth = width - getPaddingLeft() - getPaddingRight();
        int textHeight = height - getPaddingTop() - getPaddingBottom();

        if (AppInfo.INSTANCE.isTablet()) {
            orientation = Orientation.horizontal;
            // Example: width 400, no padding, number 30 wide and space 8 give a text width of 400
            // - 38 = 362.
            textWidth -= postNumber.getMeasuredWidth() + space;
        } else {
            orientation = Orientation.vertical;
            textHeight -= postNumber.getMeasuredHeight();
        }
        title.measure(
                MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.AT_MOST));

        // The excerpt gets what is left under the title after the gap; for example, textHeight
        // 300, a 100-high title and space 8 leave 192.
        int excerptHeight = textHeight - (title.getMeasuredHeight() + space);
        excerpt.measure(
                MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(excerptHeight, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The incoming bounds are ignored, and children are placed relative to this view's own
        // padding.
        left = getPaddingLeft();
        top = getPaddingTop();
        int numberRight = left + postNumber.getMeasuredWidth();
        int childBottom = top + postNumber.getMeasuredHeight();
        postNumber.layout(left, top, numberRight, childBottom);
        if (orientation == Orientation.horizontal) {
            // Horizontal: the title and excerpt start right of the number plus the gap,
            // top-aligned with it.
            left = numberRight + space;
        } else {
            // Vertical: the text starts directly under the number with no extra gap, which matches
            // onMeasure taking off only the number's height.
            top = childBottom;
        }
        childBottom = top + title.getMeasuredHeight();
        title.layout(left, top, left + title.getMeasuredWidth(), childBottom);

        // Uses the same gap that onMeasure reserved between title and excerpt.
        int excerptTop = childBottom + space;
        excerpt.layout(left, excerptTop, left + excerpt.getMeasuredWidth(), excerptTop + excerpt.getMeasuredHeight());
    }
}
