/*
 * Drives web sign-in authorisation through FlipboardAuthenticatorActivity against the server
 * replacement. A pending token is issued over HTTP, as a browser would get it. It is then handed
 * to the activity either as the data of a VIEW link or as the result of a barcode scan, and the
 * server's token map is checked for the signed-in user's uid. The failure cases cover a wrong
 * scheme or host, a missing or unknown token and an offline device, and each one ends in a dialog.
 * The last test covers the daydream fetch-mode row of FlipboardDreamSettings and its picker.
 */
package flipboard.login

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.ListView
import android.widget.TextView
import flipboard.activities.FlipboardAuthenticatorActivity
import flipboard.activities.FlipboardDreamSettings
import flipboard.app.R
import flipboard.gui.dialog.PickerDialog
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 6: web login authorised by link or QR code, and the daydream settings. */
class WebLoginTest : LoginTestBase() {

    /** A pending token, as a browser asking to sign in gets it from the server. */
    private fun issueToken(): String {
        // Posts an empty form. The reply is scanned with a regex for a lowercase hex token instead
        // of being parsed, and either !! fails the test when there is no body or no match.
        val request = Request.Builder().url(server.baseUrl() + "/v1/flipboard/webLogin").post(FormBody.Builder().build()).build()
        val body = OkHttpClient().newCall(request).execute().body()!!.string()
        return Regex("\"token\":\"([0-9a-f]+)\"").find(body)!!.groupValues[1]
    }

    private fun openLink(uri: String): Activity =
        start(FlipboardAuthenticatorActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    @Test
    fun linkAuthorisesIssuedToken() {
        val user = signIn("ann@example.com")
        val token = issueToken()
        openLink("flipboard://authorize?token=$token")
        waitFor("success dialog") { dialogTitle() == "Web login authorized" }
        // An authorised token maps to the uid of the user who opened the link.
        assertEquals(user.uid, server.accounts.webLoginTokens[token])
    }

    @Test
    fun linkChecksFormNetworkAndToken() {
        signIn("ann@example.com")
        // A wrong scheme or a wrong host is rejected at once, with no wait, so this check runs
        // before any server call.
        openLink("https://authorize?token=abc")
        assertEquals("Invalid code", dialogTitle())
        openLink("flipboard://settings?token=abc")
        assertEquals("Invalid code", dialogTitle())
        // A missing or unknown token fails only after the server answers, so these cases need
        // waitFor.
        openLink("flipboard://authorize")
        waitFor("failure dialog") { dialogTitle() == "Authorization failed" }
        latestDialog()!!.dismiss()
        org.robolectric.shadows.ShadowAlertDialog.reset() // the next wait sees only the next dialog
        openLink("flipboard://authorize?token=unknown")
        waitFor("failure dialog") { dialogTitle() == "Authorization failed" }
        val token = issueToken()
        // The shadow ConnectivityManager and NetworkManager are both set offline.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        NetworkManager.updateConnectionState(false, false, false)
        openLink("flipboard://authorize?token=$token")
        // The offline message is read right after the open, with no wait.
        assertEquals("You are offline. Connect to the internet and try again.", shadowOf(latestDialog()).message.toString())
        // The token holds no uid afterwards, so the offline open authorised nothing.
        assertEquals("", server.accounts.webLoginTokens[token])
    }

    @Test
    fun scannedCodeIsAuthorised() {
        val user = signIn("ann@example.com")
        val host = start(FlipboardAuthenticatorActivity::class.java)
        // While nothing resolves the scan intent, the button offers to install a scanner instead
        // of starting one.
        click(host, R.id.flipboard_authenticator_scan_button)
        assertEquals("Install Barcode Scanner?", dialogTitle())
        val scan = Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT)
        // Registering a resolver for that action and category makes the second click start the
        // scan for a result.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(scan, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.google.zxing.client.android"; name = "CaptureActivity" }
        })
        click(host, R.id.flipboard_authenticator_scan_button)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.action)
        val token = issueToken()
        // A QR result that holds the link follows the same path as opening the link, and it ends
        // in the success dialog.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "flipboard://authorize?token=$token").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
        waitFor("success dialog") { dialogTitle() == "Web login authorized" }
        assertEquals(user.uid, server.accounts.webLoginTokens[token])
    }

    @Test
    fun daydreamRowStoresFetchMode() {
        // The mode before any choice is made.
        assertEquals(FlipboardDreamSettings.FetchItems.WIFI_ONLY, FlipboardDreamSettings.getFetchMode())
        val settings = start(FlipboardDreamSettings::class.java)
        val list = settings.view<ListView>(R.id.settings_listview)
        // populateItems lays out the rows so that row 1, whose footer is checked at the end, can
        // be clicked.
        shadowOf(list).populateItems()
        // While FlipboardManager is locked, a click on the row opens no picker.
        FlipboardManager.instance.locked = true
        shadowOf(list).performItemClick(1)
        assertNull(settings.supportFragmentManager.findFragmentByTag("daydream_update"))
        FlipboardManager.instance.locked = false
        shadowOf(list).performItemClick(1)
        waitFor("picker") { settings.supportFragmentManager.findFragmentByTag("daydream_update") != null }
        val picker = settings.supportFragmentManager.findFragmentByTag("daydream_update") as PickerDialog
        val choices = (picker.dialog as android.app.AlertDialog).listView
        // The choice at position 2 is stored as NEVER, as the assertion below shows. The picker
        // closes itself once a choice is made.
        choices.performItemClick(choices.getChildAt(2), 2, 2)
        waitFor("picker closed") { settings.supportFragmentManager.findFragmentByTag("daydream_update") == null }
        assertEquals(FlipboardDreamSettings.FetchItems.NEVER, FlipboardDreamSettings.getFetchMode())
        // Repopulates the list so the row's footer is rebuilt from the stored mode.
        shadowOf(list).populateItems()
        assertEquals("Never", list.getChildAt(1).view<TextView>(R.id.settings_click_row_footer).text.toString())
    }
}

/**
 * The same lookup as Activity.view, but on a View, used for rows inside a list.
 */
fun <V : android.view.View> android.view.View.view(id: Int): V = findViewById<V>(id)!!
