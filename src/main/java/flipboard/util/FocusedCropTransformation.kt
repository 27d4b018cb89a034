package flipboard.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import com.squareup.picasso.Transformation

/**
 * Crops a bitmap to the width:height aspect, keeping focus (fractions of the source size) as near
 * the center as the edges allow.
 */
class FocusedCropTransformation(private val width: Int, private val height: Int, private val focus: PointF) : Transformation {

    override fun key(): String {
        // Distinguishes instances by target size and focus.
        return "${width}x$height-focus-$focus"
    }

    override fun transform(source: Bitmap): Bitmap {

        if (width == 0 || height == 0) {
            throw IllegalArgumentException("width or height should not be zero!")
        }

        // First, determine scaled crop size:
        var scaledWidth: Int
        var scaledHeight: Int

        // Example: source 400x300, target 100x100 gives scaled 100x100, xScale 0.25, yScale 0.333.
        // Then scale = 0.333 and destinationWidth = 133.3. With focus.x 0.5, focusX = 66.7, so
        // left = 50 - 66.7 = -16.7.
        if (source.width > width && source.height > height) {
            scaledWidth = width
            scaledHeight = height

        } else {
            //scale is the ratio of target width to source width
            val scale = Math.max(width.toFloat() / source.width.toFloat(),
                    height.toFloat() / source.height.toFloat())
            scaledWidth = (width / scale).toInt()
            scaledHeight = (height / scale).toInt()
        }

        val xScale = scaledWidth.toFloat() / source.width
        val yScale = scaledHeight.toFloat() / source.height

        if (scaledWidth <= 0 || scaledHeight <= 0) {
            Log.logException(IllegalStateException("Bad size in focused cropping"),
                    BrowserHelper.Level.INFO,
                    "Key: ${key()}, scaled size: ${scaledWidth}x${scaledHeight}. Source size: ${source.width}x${source.height}")
        }

        // Keep the source when no cropping is needed or the scaled size is empty
        if (xScale == yScale || scaledWidth <= 0 || scaledHeight <= 0) {
            return source
        }

        // Now find what part of that sized crop we should keep:
        val bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight,
                source.config ?: Bitmap.Config.RGB_565)
        var destinationWidth = scaledWidth.toFloat()
        var destinationHeight = scaledHeight.toFloat()
        val scale = Math.max(xScale, yScale)
        var left = 0.0f
        var top = 0.0f

        when {
            xScale < yScale -> {
                destinationWidth = source.width * scale
                val focusX = destinationWidth * focus.x
                left = when {
                // Focus is close to the left edge
                    focusX <= scaledWidth / 2 -> 0.0f
                // Focus is close to the right edge
                    destinationWidth - focusX <= scaledWidth / 2 -> (scaledWidth - destinationWidth)
                // We can center the focus
                    else -> scaledWidth / 2 - focusX
                }
            }
            else -> {
                // xScale >= yScale, and !=, so implied xScale > yScale
                destinationHeight = source.height * scale
                val focusY = destinationHeight * focus.y
                top = when {
                // Focus is close to the top edge
                    focusY <= scaledHeight / 2 -> 0.0f
                // Focus is close to the bottom edge
                    destinationHeight - focusY <= scaledHeight / 2 -> (scaledHeight - destinationHeight)
                // We can center the focus
                    else -> scaledHeight / 2 - focusY
                }
            }
        }

        val targetRect = RectF(left, top, left + destinationWidth, top + destinationHeight)
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(source, null, targetRect, null)
        // The source is recycled only when a new bitmap is returned. An unchanged source stays
        // usable.
        source.recycle()

        return bitmap
    }
}
