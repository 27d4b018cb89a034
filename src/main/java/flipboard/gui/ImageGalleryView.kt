package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.model.Image
import flipboard.util.Load

/**
 * An item's gallery of images: up to four, each placed in the region the gallery's ImageLayout
 * gives it (one whole, two side by side or stacked, three, or four in quarters).
 */
class ImageGalleryView(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    val imageLayout = ImageLayout()

    fun setImages(images: List<Image>) {
        imageLayout.images.clear()
        imageLayout.images.addAll(images)
        imageLayout.layout = layoutFor(images)
        removeAllViews()
        for (i in 0 until minOf(imageLayout.layout.count, images.size)) {
            val view = FLMediaView(context)
            addView(view)
            Load.with(context).placeholder(R.color.avatar_placeholder).load(images[i]).into(view)
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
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
            val child: View = getChildAt(i)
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
