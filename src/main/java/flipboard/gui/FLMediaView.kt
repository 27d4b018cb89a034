/*
 * FLMediaView keeps an animated drawable running only while the view is attached. The drawable
 * starts when the view attaches, or when it is set while the view is attached, and stops when it
 * is replaced or the view detaches.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

/** A box that shows an image (its first child, an ImageView), cropped to fill by default. */
open class FLMediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        FrameLayout(context, attrs, defStyle) {

    val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        imageView.scaleType = scaleType
    }

    val drawable: Drawable?
        get() = imageView.drawable

    /**
     * The outgoing drawable is stopped first so that a replaced animation does not keep running.
     */
    fun setDrawable(drawable: Drawable?) {
        (imageView.drawable as? Animatable)?.stop()
        imageView.setImageDrawable(drawable)
        // A drawable set while the view is detached is not started here; onAttachedToWindow starts
        // it later.
        if (isAttachedToWindow) (drawable as? Animatable)?.start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (imageView.drawable as? Animatable)?.start()
    }

    override fun onDetachedFromWindow() {
        (imageView.drawable as? Animatable)?.stop()
        super.onDetachedFromWindow()
    }
}
