/*
 * Stand-in for ad tracking (an ad service that can't be had): it records what it would report in
 * the log.
 */
package flipboard.service

import flipboard.model.Ad
import flipboard.util.Log2

object AdTracker {
    private val log = Log2.getLogger("ads")

    @JvmStatic
    fun trackMetricValue(url: String?, ad: Ad?, once: Boolean) {
        log.debug("metric $url")
    }

    @JvmStatic
    fun trackClick(clickValue: String?, clickTrackingUrls: List<String>?, ad: Ad?) {
        log.debug("click $clickValue")
    }
}
