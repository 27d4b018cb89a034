package flipboard.activities

import android.os.Bundle
import flipboard.app.AppInfo
import flipboard.app.R
import flipboard.gui.Toasts
import flipboard.service.FlipboardManager
import flipboard.service.ServiceRegistry
import flipboard.util.SignInUtil
import signin.standin.ServiceSignIn

/** The app's name, version and build. */
class AboutActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val about = getString(R.string.flipboard_app_title) + " " + AppInfo.getVersionName() + ", " + AppInfo.getBuildNumber()
        GenericFragmentActivity.showList(this, listOf(about), R.string.settings_about)
    }
}

/**
 * The read-later services and whether the user is signed in to each; a tap on one signs in to it
 * through its sign-in, and the server adds it to the user's accounts.
 */
class ReadLaterActivity : FlipboardActivity(), SignInUtil.SignInCallback {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = FlipboardManager.instance.accountStore
        val services = ServiceRegistry.getReadLaterServices()
        val rows = services.map {
            it.getName() + ": " + getString(if (store.getAccount(it.id) != null) R.string.settings_signed_in else R.string.settings_not_signed_in)
        }
        GenericFragmentActivity.showList(this, rows, R.string.settings_read_later_none).setOnItemClickListener { _, _, position, _ ->
            val serviceId = services[position].id
            ServiceSignIn.signIn(this, serviceId, object : ServiceSignIn.Callback {
                override fun onToken(token: String, tokenSecret: String?) =
                    SignInUtil.signInWithService(serviceId, token, tokenSecret, true, this@ReadLaterActivity)

                // A cancelled sign-in leaves the service as it was.
                override fun onCancel() {}
            })
        }
    }

    override fun onSignInSuccess(signInMethod: SignInUtil.SignInMethod, doUserInfo: Boolean, userCredential: SignInUtil.CredentialData?) = recreate()

    override fun onSignInFailure(errorMessage: String?) = Toasts.showError(this, errorMessage ?: getString(R.string.please_try_again_later))
}

/** The users this user blocked; the app keeps none of them yet. */
class ManageBlockedUsersActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GenericFragmentActivity.showList(this, emptyList(), R.string.settings_blocked_users_none)
    }
}

/** The authors and sites the user muted. */
class MuteActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = FlipboardManager.instance.accountStore.getUserState().state.data
        val rows = (data?.mutedAuthors ?: emptyList()) + (data?.mutedSourceDomains ?: emptyList())
        GenericFragmentActivity.showList(this, rows, R.string.settings_muted_authors_none)
    }
}

/** The user's profile: name, user name and email. */
class UpdateAccountActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val account = FlipboardManager.instance.accountStore.getAccount("flipboard")
        val rows = listOfNotNull(account?.name, account?.profile?.screenname, account?.profile?.email).filter { it.isNotEmpty() }
        GenericFragmentActivity.showList(this, rows, R.string.settings_accounts_none)
    }
}

/** One signed-in service account: its service and user name. */
class ServiceSettingsActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("account_name")
        GenericFragmentActivity.showList(this, listOfNotNull(intent.getStringExtra("account_username")), R.string.settings_accounts_none)
    }
}

/** The labs' test screen. */
class TestActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GenericFragmentActivity.showList(this, emptyList(), R.string.settings_test_activity)
    }
}
