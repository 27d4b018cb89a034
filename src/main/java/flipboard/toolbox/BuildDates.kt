package flipboard.toolbox

import android.content.Context
import android.graphics.Color

/** Small view helpers: unit conversion and colour blending. */
object BuildDates {

    @JvmStatic
    fun dipToPixels(dip: Float, context: Context): Int = (dip * context.resources.displayMetrics.density + 0.5f).toInt()

    /** The colour [ratio] of the way from [from] to [to], channel by channel. */
    @JvmStatic
    fun blendColors(from: Int, to: Int, ratio: Float): Int {
        val inverse = 1f - ratio
        return Color.argb((Color.alpha(from) * inverse + Color.alpha(to) * ratio).toInt(),
                (Color.red(from) * inverse + Color.red(to) * ratio).toInt(),
                (Color.green(from) * inverse + Color.green(to) * ratio).toInt(),
                (Color.blue(from) * inverse + Color.blue(to) * ratio).toInt())
    }
}
