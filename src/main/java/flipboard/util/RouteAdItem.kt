package flipboard.util

import flipboard.model.Ad
import flipboard.service.AdTracker
import rx.functions.Func1

/** Turns a failed ad route into a "no ad" entry for the same ad, so the other ads go on. */
class RouteAdItem(private val ad: Ad) : Func1<Throwable, Ad> {
    override fun call(t: Throwable): Ad {
        AdTracker.log.info("no ad for ${ad.ad_id} (${ad.ad_type}): $t")
        val noAd = Ad()
        noAd.ad_id = ad.ad_id
        noAd.ad_type = Ad.TYPE_NO_AD
        noAd.position = ad.position
        return noAd
    }
}
