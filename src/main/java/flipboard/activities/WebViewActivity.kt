/*
 * WebViewActivity builds its only view in code, a WebView with an AdBlockingWebViewClient, and
 * reads the page address and optional title from the extras that createIntent puts on its Intent.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import flipboard.io.AdBlockingWebViewClient

/** Shows a web page (an item's page, the app's help) inside the app. */
class WebViewActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.webViewClient = AdBlockingWebViewClient()
        setContentView(webView)
        // If there is no title extra, the activity keeps its default title.
        intent.getStringExtra(EXTRA_TITLE)?.let { title = it }
        // If there is no URL extra, the view loads about:blank, which shows an empty page.
        webView.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "about:blank")
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"

        /**
         * Either argument may be null, and onCreate falls back as above in that case.
         */
        @JvmStatic
        fun createIntent(context: Context, url: String?, title: String?): Intent =
            Intent(context, WebViewActivity::class.java).putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title)
    }
}
