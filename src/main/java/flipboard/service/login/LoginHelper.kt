package flipboard.service.login

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.util.ActivityHelper
import flipboard.util.GooglePlusSignInClient
import flipboard.util.GooglePlusSignInClientFactory
import flipboard.util.SignInUtil
import signin.standin.ServiceSignIn

/**
 * Starts the service sign-ins of the login screen: Google through Play services, the others through
 * their SDKs. Each ends in [callback] on the main thread.
 */
class LoginHelper(
    private val activity: FlipboardActivity,
    private val initializedFromBriefing: Boolean,
    private val callback: LoginHelperCallback
) {
    private var googleSignInHelper: GoogleSignInHelper? = null
    private var googleClient: GooglePlusSignInClient? = null

    fun isPhoneLoginAvailable(isLoginMode: Boolean): Boolean =
        ServiceSignIn.isAvailable(activity, SignInUtil.SignInMethod.facebookaccountkit.name)

    /** Returns whether Google sign-in can be offered. */
    fun setupGoogleSignIn(listener: GoogleSignInHelper.CredentialResultListener): Boolean {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) return false
        googleSignInHelper = GoogleSignInHelper(activity, listener)
        return true
    }

    fun isFacebookAvailable(): Boolean = ServiceSignIn.isAvailable(activity, SignInUtil.SignInMethod.facebook.name)

    /** The Twitter sign-in needs no set-up here. */
    fun setupTwitterLogin() {
    }

    fun isSamsungAvailable(): Boolean = ServiceSignIn.isAvailable(activity, SignInUtil.SignInMethod.samsung.name)

    fun requestCredentials(isLoginMode: Boolean): Boolean = googleSignInHelper?.requestCredentials(isLoginMode) ?: false

    fun startSsoLogin(method: SignInUtil.SignInMethod, isFirstLaunch: Boolean, isLoginMode: Boolean, navFrom: String?) {
        ActivityHelper.logSignInMethodClicked(isFirstLaunch, isLoginMode, navFrom, method)
        val serviceId = method.name
        if (method == SignInUtil.SignInMethod.google) {
            val client = GooglePlusSignInClientFactory(GooglePlusSignInClient.AUTH_SCOPE_GOOGLE_PLUS_PROFILE_PLUS_YOUTUBE,
                object : GooglePlusSignInClient.SignInCallback {
                    override fun onTokenReceived(authScopeType: Int, token: String) {
                        FlipboardManager.postOnMainThread(Runnable { callback.onServiceTokenReceived(serviceId, token, null) })
                    }

                    override fun onTokenError(message: String) {
                        FlipboardManager.postOnMainThread(Runnable { callback.onServiceLoginFailed(serviceId, message, "error") })
                    }
                }).call(activity)
            googleClient = client
            client.apiClient.connect()
        } else {
            ServiceSignIn.signIn(activity, serviceId, object : ServiceSignIn.Callback {
                override fun onToken(token: String, tokenSecret: String?) = callback.onServiceTokenReceived(serviceId, token, tokenSecret)

                override fun onCancel() = callback.onSignInCancelled(method)
            })
        }
    }

    /**
     * Saves the credential of a sign-in; [failureCallback] runs on every path that does not leave
     * the screen, as the screen only goes on from there.
     */
    fun saveCredential(credential: SignInUtil.CredentialData?, failureCallback: GoogleSignInHelper.FailureCallback) {
        googleSignInHelper?.saveCredential(credential, failureCallback) ?: failureCallback.onFailed()
    }

    /** A Google connection problem that the user resolved is retried; an unresolved one is a cancel. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == GooglePlusSignInClient.GOOGLE_PLAY_SERVICE_ERROR_RESOLVE_DIALOG_REQUEST_CODE) {
            val client = googleClient
            if (resultCode == Activity.RESULT_OK && client != null) {
                client.apiClient.connect()
            } else {
                callback.onSignInCancelled(SignInUtil.SignInMethod.google)
            }
        }
    }
}
