/*
 * Hands a video URL to whichever installed app views video/mp4, using a plain ACTION_VIEW intent.
 */
package flipboard.util

import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.Section

/** Plays a video full screen in the device's video player. */
object VideoPlayer {

    @JvmStatic
    fun isSupported(): Boolean = true

    @JvmStatic
    fun play(activity: FlipboardActivity, url: String?, metricValues: Ad.MetricValues?, portrait: Boolean, section: Section?) {
        // A null URL starts nothing.
        if (url == null) return
        // The type is video/mp4 whatever the URL's extension.
        activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/mp4"))
    }
}
