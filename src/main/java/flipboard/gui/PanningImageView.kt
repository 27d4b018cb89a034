/*
 * Pans a matrix-scaled image. startPanning runs an endless 30-second animator from 0 to 1 and
 * back. Each frame sets a matrix that scales the image to cover the view and slides it left by
 * that fraction of its overflow. Calling startPanning again cancels and replaces the running
 * animator.
 */
package flipboard.gui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.animation.LinearInterpolator

/** An image that fills the view's height and slowly pans across its width, back and forth. */
class PanningImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    private var animator: ValueAnimator? = null

    init {
        // MATRIX makes the view draw the image through imageMatrix, which pan sets on every frame.
        scaleType = ScaleType.MATRIX
    }

    fun startPanning() {
        stopPanning()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 30000L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = LinearInterpolator()
            addUpdateListener { pan(it.animatedValue as Float) }
            start()
        }
    }

    fun stopPanning() {
        animator?.cancel()
        animator = null
    }

    private fun pan(fraction: Float) {
        val image = drawable ?: return
        if (image.intrinsicHeight <= 0 || height == 0) return
        // The larger ratio makes the image cover both height and width. For example, a 200x100
        // image in a 300x200 view scales by 2, to 400 wide, which leaves an overflow of 100.
        val scale = maxOf(height.toFloat() / image.intrinsicHeight, width.toFloat() / maxOf(1, image.intrinsicWidth))
        val overflow = image.intrinsicWidth * scale - width
        imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(-overflow * fraction, 0f)
        }
    }
}
