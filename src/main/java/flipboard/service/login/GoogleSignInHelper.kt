package flipboard.service.login

import flipboard.activities.FlipboardActivity
import flipboard.util.SignInUtil

/**
 * Saved sign-in credentials (SmartLock) on Google Play services. The Play services stand-in keeps
 * no saved credentials: a request finds none and a save is not kept.
 */
class GoogleSignInHelper(private val activity: FlipboardActivity, private val listener: CredentialResultListener) {

    interface CredentialResultListener {
        fun onCredentialRetrieved(userCredential: SignInUtil.CredentialData)

        fun onCredentialHintRetrieved(userCredential: SignInUtil.CredentialData?)

        fun onSmartLockCancelled(signInMethod: SignInUtil.SignInMethod)
    }

    /** Called when a save did not move the screen elsewhere, the caller then goes on. */
    interface FailureCallback {
        fun onFailed()
    }

    /** Returns true when a credential request was started; its answer goes to the listener. */
    fun requestCredentials(isLoginMode: Boolean): Boolean = false

    fun saveCredential(credential: SignInUtil.CredentialData?, callback: FailureCallback) {
        callback.onFailed()
    }
}
