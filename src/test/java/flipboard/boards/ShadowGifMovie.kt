/*
 * Stands in for android.graphics.Movie under Robolectric. decodeByteArray reads each frame of a
 * GIF with ImageIO into a Bitmap paired with its delay in milliseconds. It then builds a real
 * Movie whose shadow holds that list. Callers pick a position with setTime, and draw paints the
 * frame covering that time at the given offset. The native constructor and destructor have empty
 * bodies, so no native movie is created or freed.
 */
package flipboard.boards

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Movie
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode

/**
 * Robolectric's graphics have no GIF movie decoder: this test shadow decodes a GIF's frames with
 * the JVM's reader so MovieDrawable can play them.
 */
@Implements(Movie::class)
class ShadowGifMovie {
    @RealObject
    lateinit var real: Movie
    /**
     * Each frame's bitmap with its display time in milliseconds; width and height read the first
     * entry, so they throw while the list is empty.
     */
    var frames: List<Pair<Bitmap, Int>> = emptyList()
    /**
     * Milliseconds from the start of the animation, as last passed to setTime.
     */
    var time = 0

    @Implementation
    fun __constructor__(nativeMovie: Long) {}

    @Implementation
    fun width() = frames[0].first.width

    @Implementation
    fun height() = frames[0].first.height

    @Implementation
    fun duration() = frames.sumOf { it.second }

    @Implementation
    fun setTime(relativeMilliseconds: Int): Boolean {
        time = relativeMilliseconds
        return true
    }

    @Implementation
    fun draw(canvas: Canvas, x: Float, y: Float) {
        var t = time
        // Subtracts each frame's delay from the time until a frame's delay exceeds what is left.
        // With frames of 100 and 100 ms, time 150 skips the first, leaves 50 and picks the second.
        // A time past the total duration matches nothing and falls back to the last frame.
        val frame = frames.firstOrNull { (_, d) -> (t < d).also { t -= d } } ?: frames.last()
        canvas.drawBitmap(frame.first, x, y, null)
    }

    companion object {
        @JvmStatic
        @Implementation
        fun nativeDestructor(nativeMovie: Long) {}

        @JvmStatic
        @Implementation
        fun decodeByteArray(data: ByteArray, offset: Int, length: Int): Movie {
            val reader = ImageIO.getImageReadersByFormatName("gif").next()
            reader.input = ImageIO.createImageInputStream(data.inputStream(offset, length))
            val frames = (0 until reader.getNumImages(true)).map { i ->
                val image = reader.read(i)
                val pixels = IntArray(image.width * image.height).also { image.getRGB(0, 0, image.width, image.height, it, 0, image.width) }
                val gce = (reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0") as IIOMetadataNode)
                    .getElementsByTagName("GraphicControlExtension").item(0) as IIOMetadataNode
                // delayTime is in hundredths of a second, so 10 becomes 100 ms.
                Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888) to gce.getAttribute("delayTime").toInt() * 10
            }
            // Movie's Long constructor is not public, so reflection opens it. The shadowed
            // constructor ignores the handle passed in, and the frames are then set on this
            // instance's own shadow.
            val ctor = Movie::class.java.getDeclaredConstructor(java.lang.Long.TYPE).apply { isAccessible = true }
            return ctor.newInstance(1L).also { Shadow.extract<ShadowGifMovie>(it).frames = frames }
        }
    }
}
