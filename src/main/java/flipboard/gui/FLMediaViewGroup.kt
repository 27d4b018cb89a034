package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import flipboard.model.Image
import flipboard.util.ContentCacheUtil

/**
 * The images of a post: one fills the box; two sit side by side; three or four share a grid of two
 * columns.
 */
class FLMediaViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    private var images: List<Image> = emptyList()

    fun setImages(images: List<Image>, clickListener: View.OnClickListener?, longClickListener: View.OnLongClickListener?) {
        this.images = images
        removeAllViews()
        images.forEach { image ->
            val view = FLMediaView(context)
            ContentCacheUtil.with(context).load(image).into(view)
            view.setOnClickListener(clickListener)
            view.setOnLongClickListener(longClickListener)
            addView(view)
        }
    }

    private val columns get() = if (childCount > 1) 2 else 1
    private val rows get() = (childCount + 1) / 2

    /**
     * A side that is not given exactly follows the first image's aspect ratio, within its limit.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        val first = images.firstOrNull()
        if (first != null && first.original_width > 0 && first.original_height > 0) {
            val widthExact = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
            val heightExact = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
            val ratio = first.aspectRatio() * columns / Math.max(1, if (childCount == 2) 1 else rows)
            if (widthExact && !heightExact) {
                height = Math.min(height, (width / ratio).toInt())
            } else if (heightExact && !widthExact) {
                width = Math.min(width, (height * ratio).toInt())
            }
        }
        if (childCount > 0) {
            val cellHeight = if (childCount == 2) height else height / Math.max(1, rows)
            for (i in 0 until childCount) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width / columns, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY))
            }
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val left = (i % columns) * child.measuredWidth
            val top = if (childCount == 2) 0 else (i / columns) * child.measuredHeight
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }
}
