package flipboard.toolbox

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.inputmethod.InputMethodManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The build's date and the checks on it, plus the screen helpers the views use. */
object BuildDates {

    const val BUILD_TIME_FORMAT = "yyyy-MM-dd HH:mm, Z"

    /** A build is used for at most this long after it was made. */
    @JvmField
    val BUILD_LIFETIME_MS = TimeUnit.DAYS.toMillis(365)

    /** When this build was made, as [BUILD_TIME_FORMAT], or "unknown". */
    @JvmStatic
    fun getBuildTime(context: Context?): String =
            BuildDates::class.java.getResourceAsStream("/flipboard/build-time.txt")?.use { it.reader().readText().trim() }
                    ?.takeIf { it.isNotEmpty() && !it.startsWith("\${") } ?: "unknown"

    /**
     * Checks, before [thing] is used, that the device clock is not before this build was made and
     * that the build is not past its lifetime; throws IllegalStateException when either fails.
     */
    @JvmStatic
    fun check(thing: String) {
        val buildTime = getBuildTime(null)
        if (buildTime == "unknown") throw IllegalStateException("$thing: build time unknown")
        val built = SimpleDateFormat(BUILD_TIME_FORMAT, Locale.US).parse(buildTime)!!.time
        val now = System.currentTimeMillis()
        if (now < built) throw IllegalStateException("$thing: clock is before the build ($buildTime)")
        if (now > built + BUILD_LIFETIME_MS) throw IllegalStateException("$thing: build of $buildTime has expired")
    }

    @JvmStatic
    fun dipToPixels(dip: Float, context: Context): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.resources.displayMetrics).toInt()

    @JvmStatic
    fun dipToPixels(dip: Int, context: Context): Int = dipToPixels(dip.toFloat(), context)

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = dipToPixels(dp.toFloat(), context)

    @JvmStatic
    fun getScreenWidth(activity: Activity): Int = activity.resources.displayMetrics.widthPixels

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** The colour [ratio] of the way from [from] to [to]. */
    @JvmStatic
    fun blendColors(from: Int, to: Int, ratio: Float): Int {
        val inverse = 1f - ratio
        return Color.argb(
                (Color.alpha(from) * inverse + Color.alpha(to) * ratio).toInt(),
                (Color.red(from) * inverse + Color.red(to) * ratio).toInt(),
                (Color.green(from) * inverse + Color.green(to) * ratio).toInt(),
                (Color.blue(from) * inverse + Color.blue(to) * ratio).toInt())
    }
}
