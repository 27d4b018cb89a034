package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.model.LengthenURLResponse
import rx.Observable

/**
 * The link that brought the user to install the app (the Play Store install referrer), which the
 * first-launch cover opens in its full form.
 */
class ReferredHandler {

    /** The referral link, kept until it has been lengthened. */
    val referralUrl: String?
        get() = FlipboardManager.instance.prefs.getString(PREF_REFERRAL_URL, null)

    fun hasReferral(): Boolean = referralUrl != null

    /** Asks the server for the full form of the referral link; it is then used up. */
    fun lengthenUrl(transformer: Observable.Transformer<LengthenURLResponse, LengthenURLResponse>): Observable<LengthenURLResponse> {
        val url = referralUrl ?: return Observable.empty()
        return FlapClient.client.lengthenUrl(url)
            .doOnNext { FlipboardManager.instance.prefs.edit().remove(PREF_REFERRAL_URL).apply() }
            .compose(transformer)
    }

    /** Receives the Play Store's INSTALL_REFERRER broadcast; its "referrer" extra is the link. */
    class ReferrerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val referrer = intent.getStringExtra("referrer") ?: return
            FlipboardManager.instance.prefs.edit().putString(PREF_REFERRAL_URL, referrer).apply()
        }
    }

    companion object {
        const val PREF_REFERRAL_URL = "play_store_referral_url"

        @JvmField
        val instance = ReferredHandler()

        /** A full link that comes later than this is not opened. */
        @JvmField
        var timeoutMillis = 5000L
    }
}
