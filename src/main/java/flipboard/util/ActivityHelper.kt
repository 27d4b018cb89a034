/*
 * Sets up the sign-in screens and logs their usage as firstlaunch events. Each log method builds
 * its event through loginEvent, which fills in type, method and nav_from, and then submits it at
 * once. logLoginScreenExit also replaces the method and adds the target and the success value.
 */
package flipboard.util

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import flipboard.io.NetworkManager
import flipboard.toolbox.usage.UsageEvent

/** Set-up and usage logging shared by the login screens. */
object ActivityHelper {

    /** The media keys of the app's screens control the music volume. */
    @JvmStatic
    fun setupActivity(activity: Activity) {
        activity.volumeControlStream = AudioManager.STREAM_MUSIC
    }

    /**
     * The context is not read; the answer comes only from NetworkManager's enabled flag.
     */
    @JvmStatic
    fun isOffline(context: Context): Boolean = !NetworkManager.isNetworkEnabled

    /** The method of the last sign-in, or null before any. */
    @JvmStatic
    fun currentLoginMethod(): Any? = SignInState.signInMethodName

    /**
     * method is existing_user in login mode and new_user otherwise. A given navFrom always wins.
     * Without one, nav_from is "firstlaunch" on first launch and null otherwise, so isFirstLaunch
     * true with navFrom null gives "firstlaunch".
     */
    private fun loginEvent(action: UsageEvent.EventAction, isFirstLaunch: Boolean, isLoginMode: Boolean, page: String, navFrom: String?) =
        UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
            .set(UsageEvent.CommonEventData.type, page)
            .set(UsageEvent.CommonEventData.method, if (isLoginMode) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
            .set(UsageEvent.CommonEventData.nav_from, navFrom ?: if (isFirstLaunch) "firstlaunch" else null)

    @JvmStatic
    fun logLoginScreenEnter(isFirstLaunch: Boolean, isLoginMode: Boolean, page: String, navFrom: String?) {
        loginEvent(UsageEvent.EventAction.enter, isFirstLaunch, isLoginMode, page, navFrom).submit()
    }

    @JvmStatic
    fun logSignInMethodClicked(isFirstLaunch: Boolean, isLoginMode: Boolean, navFrom: String?, method: SignInUtil.SignInMethod) {
        // The enum name of the chosen sign-in method is sent as the event type, in place of a page
        // name.
        loginEvent(UsageEvent.EventAction.enter, isFirstLaunch, isLoginMode, method.name, navFrom).submit()
    }

    @JvmStatic
    fun logLoginScreenExit(
        isFirstLaunch: Boolean, isLoginMode: Boolean, page: String, navFrom: String?,
        method: SignInUtil.SignInMethod?, doUserInfo: Boolean, credential: SignInUtil.CredentialData?, success: Int
    ) {
        // The method set by loginEvent is replaced: unknown when no sign-in method is given,
        // existing_user when doUserInfo is true, and new_user otherwise. target_id holds the
        // method's name, or null.
        loginEvent(UsageEvent.EventAction.exit, isFirstLaunch, isLoginMode, page, navFrom)
            .set(UsageEvent.CommonEventData.method, when {
                method == null -> UsageEvent.MethodEventData.unknown
                doUserInfo -> UsageEvent.MethodEventData.existing_user
                else -> UsageEvent.MethodEventData.new_user
            })
            .set(UsageEvent.CommonEventData.target_id, method?.name)
            .set(UsageEvent.CommonEventData.success, success)
            .submit()
    }
}
