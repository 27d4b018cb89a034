/*
 * Every sign-in path (email login, account creation, a service token or saved credentials) goes
 * through signIn. signIn refuses at once when offline, runs the server request on an IO thread and
 * handles the answer on the main thread. A successful answer with a user id becomes a User, with a
 * flipboard account plus one account per linked service. That User is set as the current user
 * before the callback hears of success. Each failure is logged as a usage event and then passed to
 * onSignInFailure.
 */
package flipboard.util

import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.model.UserInfo
import flipboard.service.Account
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.ServiceRegistry
import flipboard.service.User
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import rx.Observable

/** Signs the user in or up with the server and makes the answer the signed-in user. */
object SignInUtil {

    /**
     * The constant names double as service ids: signInMethodFor matches them against a service id
     * exactly, case included.
     */
    enum class SignInMethod { flipboard, facebookaccountkit, google, facebook, twitter, samsung }

    /** What a sign-in was made with; saved so the next sign-in can reuse it. */
    class CredentialData(var token: String?, var email: String?, var password: String?, var name: String?)

    interface SignInCallback {
        /** [doUserInfo] is true for an existing account, false for a new one. */
        fun onSignInSuccess(signInMethod: SignInMethod, doUserInfo: Boolean, userCredential: CredentialData?)

        fun onSignInFailure(errorMessage: String?)
    }

    @JvmStatic
    fun loginWithEmail(username: String, password: String, credentialToken: String?, callback: SignInCallback) {
        signIn(SignInMethod.flipboard, true, CredentialData(credentialToken, username, password, null), callback) {
            FlapClient.client.login(username, password)
        }
    }

    @JvmStatic
    fun createAccount(email: String, password: String, credentialToken: String?, callback: SignInCallback) {
        signIn(SignInMethod.flipboard, false, CredentialData(credentialToken, email, password, null), callback) {
            FlapClient.client.createAccount(email, password)
        }
    }

    @JvmStatic
    fun signInWithService(serviceId: String, token: String, tokenSecret: String?, isLoginMode: Boolean, callback: SignInCallback) {
        // isLoginMode only shapes failure logging. On success, the server's newUser flag decides
        // what the callback is told.
        signIn(signInMethodFor(serviceId), isLoginMode, null, callback) {
            FlapClient.client.loginWithToken(serviceId, token, tokenSecret)
        }
    }

    @JvmStatic
    fun signInWithCredential(credential: CredentialData, callback: SignInCallback) {
        // A missing email or password is passed on as an empty string.
        loginWithEmail(credential.email ?: "", credential.password ?: "", credential.token, callback)
    }

    /** The method of a service id ("google", "facebook" ...); the app's own for an unknown one. */
    @JvmStatic
    fun signInMethodFor(serviceId: String): SignInMethod =
        SignInMethod.values().firstOrNull { it.name == serviceId } ?: SignInMethod.flipboard

    /**
     * Records a first-launch exit event with success 0. isLoginMode picks existing_user or
     * new_user, and target_id carries the method name.
     */
    @JvmStatic
    fun logSignInFailure(reason: String?, method: SignInMethod, isLoginMode: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
            .set(UsageEvent.CommonEventData.type, reason)
            .set(UsageEvent.CommonEventData.method, if (isLoginMode) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
            .set(UsageEvent.CommonEventData.target_id, method.name)
            .set(UsageEvent.CommonEventData.success, 0)
            .submit()
    }

    private fun signIn(method: SignInMethod, isLoginMode: Boolean, credential: CredentialData?, callback: SignInCallback, request: () -> Observable<UserInfo>) {
        val context = FlipboardApplication.instance
        // When offline, no request is made: the failure is logged as no_network and the callback
        // gets the offline message before this method returns.
        if (ActivityHelper.isOffline(context)) {
            logSignInFailure(UsageEvent.EventDataType.no_network.name, method, isLoginMode)
            callback.onSignInFailure(context.getString(R.string.fl_account_login_failed_offline_message))
            return
        }
        request().subscribeOnIo().observeOnMain().subscribe({ info ->
            if (info.success && info.userid != null) {
                FlipboardManager.instance.setUser(userOf(info))
                // For example, a service login whose server answer has newUser true reports false
                // here, whatever isLoginMode was.
                callback.onSignInSuccess(method, !info.newUser, credential)
            } else {
                logSignInFailure(info.errormessage, method, isLoginMode)
                callback.onSignInFailure(info.errormessage)
            }
        }, { e ->
            logSignInFailure(e.message, method, isLoginMode)
            // A request error gives the callback no message; only the usage event keeps e.message.
            callback.onSignInFailure(null)
        })
    }

    /**
     * Each linked service id gets an account named through ServiceRegistry. An id the registry
     * doesn't list gets a null name.
     */
    private fun userOf(info: UserInfo) = User().apply {
        uid = info.userid!!
        session = info.session
        accounts["flipboard"] = Account().apply {
            name = info.name
            profile.screenname = info.username
            profile.email = info.email
            profile.image = info.image
        }
        info.services?.forEach { id ->
            accounts[id] = Account().apply { service = id; name = ServiceRegistry.getServices().firstOrNull { it.id == id }?.getName() }
        }
    }
}
