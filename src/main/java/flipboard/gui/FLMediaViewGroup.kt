package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import flipboard.model.Image
import flipboard.util.ContentCacheUtil

/**
 * The images of a post (a gallery): up to four, each placed in the region that the gallery's
 * ImageLayout gives it for their count and shapes.
 */
class FLMediaViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    val imageLayout = ImageLayout()

    /** Shows up to four of [images], each in the region of the gallery's ImageLayout. */
    fun setImages(images: List<Image>, clickListener: View.OnClickListener?, longClickListener: View.OnLongClickListener?) {
        imageLayout.images.clear()
        imageLayout.images.addAll(images)
        imageLayout.layout = layoutFor(images)
        removeAllViews()
        for (i in 0 until minOf(imageLayout.layout.count, images.size)) {
            val view = FLMediaView(context)
            ContentCacheUtil.with(context).load(images[i]).into(view)
            view.setOnClickListener(clickListener)
            view.setOnLongClickListener(longClickListener)
            addView(view)
        }
        requestLayout()
    }

    /**
     * A side that is not given exactly follows the first image's aspect ratio, within its limit.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        val first = imageLayout.images.firstOrNull()
        if (first != null && first.original_width > 0 && first.original_height > 0) {
            val widthExact = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
            val heightExact = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
            if (widthExact && !heightExact) {
                height = Math.min(height, (width / first.aspectRatio()).toInt())
            } else if (heightExact && !widthExact) {
                width = Math.min(width, (height * first.aspectRatio()).toInt())
            }
        }
        for (i in 0 until childCount) {
            val region = imageLayout.getRegion(i)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec((region.width * width).toInt(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((region.height * height).toInt(), MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val region = imageLayout.getRegion(i)
            val child = getChildAt(i)
            val left = (region.x * (r - l)).toInt()
            val top = (region.y * (b - t)).toInt()
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }

    companion object {
        private fun Image.isPortrait() = original_height > original_width

        /** The arrangement for [images]: by their count, and whether the first (or both) stand upright. */
        private fun layoutFor(images: List<Image>): ImageLayout.LayoutType = when (images.size) {
            0, 1 -> ImageLayout.LayoutType.SINGLE
            2 -> if (images.all { it.isPortrait() }) ImageLayout.LayoutType.DOUBLE_PORT else ImageLayout.LayoutType.DOUBLE_LAND
            3 -> if (images[0].isPortrait()) ImageLayout.LayoutType.TRIPLE_ONE_PORT_TWO_LAND else ImageLayout.LayoutType.TRIPLE_ONE_LAND_TWO_PORT
            else -> ImageLayout.LayoutType.QUAD
        }
    }
}
