package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.service.FlipboardManager
import flipboard.service.ReferredHandler
import flipboard.util.NavigationUtil

/** The launcher: sends a user who has not finished first launch to the cover, others home. */
class LaunchActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!FlipboardManager.instance.isFirstLaunchDone()) {
            startActivity(Intent(this, FirstLaunchCoverActivity::class.java)
                .putExtra("subscribe_to_play_store_referral", ReferredHandler.instance.hasReferral()))
        } else {
            NavigationUtil.openHome(this)
        }
        finish()
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, LaunchActivity::class.java)
    }
}
