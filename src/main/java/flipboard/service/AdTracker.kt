package flipboard.service

import flipboard.model.Ad
import flipboard.util.Log2
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Sends an ad's tracking: its click value and click-tracking URLs on a click, a metric value (such as
 * tap_to_expand) on that metric. Each value is a URL; one relative to the API server is sent there.
 */
object AdTracker {
    @JvmField
    val log: Log2 = Log2.getLogger("ads")

    @JvmStatic
    fun trackClick(clickValue: String?, clickTrackingUrls: List<String>?, ad: Ad?) {
        log.debug("click on ad ${ad?.ad_id}")
        send(listOfNotNull(clickValue) + clickTrackingUrls.orEmpty())
    }

    @JvmStatic
    fun trackMetricValue(metricValue: String?, ad: Ad?, userInitiated: Boolean) {
        log.debug("metric of ad ${ad?.ad_id}, by the user: $userInitiated")
        send(listOfNotNull(metricValue))
    }

    private fun send(urls: List<String>) {
        if (urls.isEmpty()) return
        val base = HttpUrl.get(FlapClient.client.baseUrl().trimEnd('/') + "/")
        FlipboardManager.execute(Runnable {
            for (url in urls) {
                val resolved = base.resolve(url) ?: continue
                try {
                    FlapClient.client.httpClient.newCall(Request.Builder().url(resolved).build()).execute().close()
                } catch (e: Exception) {
                    log.warning("tracking $resolved failed: $e")
                }
            }
        })
    }
}
