package flipboard.util

import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

object ActivityRouter {

    /** Opens the item's page in the app's web view. */
    @JvmStatic
    fun handleItemTap(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String) {
        if (item.sourceURL != null) activity.startActivity(DetailActivity.createIntent(activity, item, navFrom))
    }

    /** Plays [videoItem]'s H.264 video, or opens the video's page when it has none. */
    @JvmStatic
    fun playVideo(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String, videoItem: FeedItem) {
        if (videoItem.h264URL != null) {
            VideoPlayer.play(activity, videoItem.h264URL, item.metricValues, false, section)
        } else {
            handleItemTap(activity, videoItem, section, navFrom)
        }
    }
}
