/*
 * Draws a page indicator for a CarouselView, either as a row of dots or, when the type string
 * matches the line resource, as a bar split into equal segments. The carousel pushes the page
 * index and scroll fraction through setPosition, and setIndicatorCount sets the number of pages.
 * In line mode the colors follow whether the carousel reports a light indicator for the current
 * and next page. During a scroll between pages that differ, the colors are blended by the scroll
 * fraction. Dot mode always uses white for the selected dot and half-white for the others.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import flipboard.app.R;
import flipboard.toolbox.BuildDates;

public final class IndicatorView extends View {
    private float indicatorSize = 14.0f;
    private CarouselView carousel;
    private Paint paint;
    private int indicatorCount = 0;
    private int selectedIndex = 0;
    private boolean isLine = false;
    private float offset = 0.0f;
    private int indicatorHeight;
    private int gap;
    private int lineHeight;
    private int dotRadius;

    public IndicatorView(Context context, String type, CarouselView carousel) {
        super(context);
        if (context.getString(R.string.line).equals(type)) {
            // Line mode has no vertical padding, so only the line's own height is measured and
            // drawn.
            indicatorSize = 0;
            isLine = true;
        }
        this.carousel = carousel;
        // The sizes are converted to pixels once here, so measuring and drawing work only in
        // pixels.
        indicatorHeight = BuildDates.dipToPixels(indicatorSize, getContext());
        gap = BuildDates.dipToPixels(16, getContext());
        lineHeight = BuildDates.dipToPixels(2, getContext());
        dotRadius = BuildDates.dipToPixels(3, getContext());

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.white_50));
    }

    public final void setIndicatorCount(int indicatorCount) {
        // Skips relayout when the count has not changed. Width and height depend on the count in
        // dot mode.
        if (this.indicatorCount != indicatorCount) {
            this.indicatorCount = indicatorCount;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Blending is needed only while the view is between two pages whose light states differ. With
     * an offset of 0 the view rests on a single page.
     */
    private boolean isTransitioningBetweenStates() {
        return offset > 0 && carousel.usesLightIndicator(selectedIndex) != carousel.usesLightIndicator(selectedIndex + 1);
    }

    private boolean isTargetSelected() {
        // Once a scroll has started, the page being scrolled toward decides the target. At rest,
        // the current page decides it.
        return offset == 0 ? carousel.usesLightIndicator(selectedIndex) : carousel.usesLightIndicator(selectedIndex + 1);
    }

    private int getSelectedColor() {
        int selectedColor = ContextCompat.getColor(getContext(), R.color.white);
        int unselectedColor = ContextCompat.getColor(getContext(), R.color.brand_red);

        int color;
        if (isLine) {
            if (isTransitioningBetweenStates()) {
                if (isTargetSelected()) {
                    // The first argument is the current page's color and the second is the next
                    // page's, with offset as the blend ratio. When the target is light, the
                    // current page must be the dark one.
                    color = BuildDates.blendColors(unselectedColor, selectedColor, offset);
                } else {
                    color = BuildDates.blendColors(selectedColor, unselectedColor, offset);
                }
            } else { //not transitioning between states
                if (isTargetSelected()) {
                    color = selectedColor;
                } else {
                    color = unselectedColor;
                }
            }
        } else {
            color = selectedColor;
        }

        return color;
    }

    private int getUnselectedColor() {
        // In line mode a light page gets a half-white track and a dark page gets the light
        // separator color. In dot mode the track is always half-white.
        int selectedColor = ContextCompat.getColor(getContext(), R.color.white_50);
        int unselectedColor = ContextCompat.getColor(getContext(), R.color.separator_light);

        int color;
        if (this.isLine) {
            if (isTransitioningBetweenStates()) {
                if (isTargetSelected()) {
                    color = BuildDates.blendColors(unselectedColor, selectedColor, offset);
                } else {
                    color = BuildDates.blendColors(selectedColor, unselectedColor, offset);
                }
            } else { //not transitioning between states
                if (isTargetSelected()) {
                    color = selectedColor;
                } else {
                    color = unselectedColor;
                }
            }
        } else {
            color = selectedColor;
        }

        return color;
    }

    /**
     * Offset is the scroll fraction from selectedIndex toward the next page. It moves the line
     * segment and decides which dot is highlighted.
     */
    public final void setPosition(int selectedIndex, float offset) {
        this.selectedIndex = selectedIndex;
        this.offset = offset;
        invalidate();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (indicatorCount == 0) {
            // With no pages the view takes no space.
            setMeasuredDimension(0, 0);
        } else if (this.isLine) {
            int height = indicatorHeight + lineHeight;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        } else {
            int dotDiameter = dotRadius * 2;
            // Example at density 1 with 4 dots: radius 3 and gap 16 give 4 * 6 + 3 * 16 = 72px
            // wide. The height is 6 + 14 + 14 = 34px, with padding above and below the dots.
            int dotsWidth = (indicatorCount * dotDiameter) + ((indicatorCount - 1) * gap);
            setMeasuredDimension(dotsWidth, dotDiameter + indicatorHeight + indicatorHeight);
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        if (this.isLine) {
            // The track leaves a gap at both ends. Example: width 332 with 3 pages gives (332 -
            // 32) / 3 = 100px per segment.
            int lineWidth = Math.round((getWidth() - (gap * 2)) / indicatorCount);
            int height = indicatorHeight + lineHeight;
            // The selected segment slides with the scroll. With index 1 and offset 0.5 it starts
            // at 16 + 100 * 1.5 = 166 and ends at 266.
            float offsetLineLeft = gap + (lineWidth * (selectedIndex + offset));
            paint.setColor(getUnselectedColor());
            // The track is drawn in three parts: the part before the selected segment, the segment
            // itself, and the part after it up to the right gap.
            canvas.drawRect(gap, indicatorHeight, offsetLineLeft, height, paint);
            paint.setColor(getSelectedColor());
            canvas.drawRect(offsetLineLeft, indicatorHeight, offsetLineLeft + lineWidth, height, paint);
            paint.setColor(getUnselectedColor());
            canvas.drawRect(offsetLineLeft + lineWidth, indicatorHeight, getWidth() - gap, height, paint);
        } else {
            int y = indicatorHeight + dotRadius;
            // Adding 0.5 before truncating moves the highlight to the next dot only once the
            // scroll passes halfway. For example, 1 + 0.6 + 0.5 truncates to 2.
            int selectedIndex = (int) (this.selectedIndex + offset + 0.5f);
            int x = dotRadius;
            for (int i = 0; i < indicatorCount; i++) {
                paint.setColor(selectedIndex == i ? getSelectedColor() : getUnselectedColor());
                canvas.drawCircle(x, y, dotRadius, paint);
                // Each dot's center moves one diameter plus one gap. The first dot starts at one
                // radius, so it touches the left edge.
                x += dotRadius + gap + dotRadius;
            }
        }
    }
}
