package flipboard.app

import android.os.Bundle
import flipboard.util.Log2

/** The app's analytics events; with no analytics service here, they go to the log. */
class AnalyticsTracker private constructor() {

    private val log = Log2.getLogger("analytics")

    fun logEvent(name: String, params: Bundle?) {
        log.info("$name ${params?.keySet()?.associateWith { params.get(it) } ?: ""}")
    }

    companion object {
        private val tracker = AnalyticsTracker()

        @JvmStatic
        fun getInstance(): AnalyticsTracker = tracker
    }
}
