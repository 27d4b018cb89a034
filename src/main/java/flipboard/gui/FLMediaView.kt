package flipboard.gui

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

/** Shows an item's image, centre-cropped; an animated image (a GIF) plays while the view is attached. */
open class FLMediaView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    val drawable: Drawable?
        get() = imageView.drawable

    fun setDrawable(drawable: Drawable?) {
        (imageView.drawable as? Animatable)?.stop()
        imageView.setImageDrawable(drawable)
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
