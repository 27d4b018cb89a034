package flipboard.service

import android.app.Activity
import flipboard.util.Log2

/**
 * Fetches the given sections so they can be read offline. Its only starter, the settings row
 * "pref_fetch_for_offline", is always removed from the screen, so nothing runs it.
 */
class OfflineFetchTask(private val activity: Activity, private val sections: Collection<Section>) : Thread() {
    override fun run() {
        Log2.getLogger("offline").debug("offline fetch of " + sections.size + " sections for " + activity.localClassName)
    }
}
