/*
 * When impression-id tracking is off and a bridge is given, submits a moat_kill usage event
 * carrying the ad id, section id, navigation source and running time. It returns null on every
 * path.
 */
package flipboard.util

import android.view.View
import com.c.a.a.a
import flipboard.model.Ad
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object AdTracker {

    @JvmStatic
    fun trackAdEvent(adView: View, bridge: a?,
    ad: Ad?, trackInImpressionId: Boolean, section: Section?, runningTime: Long, navFrom: String): a? {

        // Both conditions must hold; otherwise no event is submitted.
        if(!trackInImpressionId && bridge != null) {
            val moatKillEvent = UsageEvent.create(UsageEvent.EventAction.moat_kill, UsageEvent.EventCategory.general)
            moatKillEvent.set(UsageEvent.CommonEventData.target_id, ad?.ad_id)
            // Left null when no section is given.
            moatKillEvent[UsageEvent.CommonEventData.section_id] = if (section != null) section.meta.remoteid else null
            moatKillEvent[UsageEvent.CommonEventData.nav_from] = navFrom
            moatKillEvent[UsageEvent.CommonEventData.time_spent] = runningTime

            moatKillEvent.submit()
            b.a.y.a()
            return null
        }

        if (trackInImpressionId && ad != null) {
            MoatHelper.isMoatEnabled(ad)
        }

        return null
    }
}
