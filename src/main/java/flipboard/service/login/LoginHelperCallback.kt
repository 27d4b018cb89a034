package flipboard.service.login

import flipboard.util.SignInUtil

/** What a service sign-in started by LoginHelper comes back with. */
interface LoginHelperCallback {
    fun onServiceTokenReceived(serviceId: String, token: String, tokenSecret: String?)

    fun onServiceLoginFailed(serviceId: String, errorMessage: String?, errorReason: String?)

    fun onSignInCancelled(signInMethod: SignInUtil.SignInMethod)
}
