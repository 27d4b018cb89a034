package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.model.FeedItem

/** The screen where an item opens: its page in a web view, its title in the action bar. */
class DetailActivity : FlipboardActivity() {

    lateinit var webView: WebView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        title = intent.getStringExtra(EXTRA_TITLE)
        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_NAV_FROM = "nav_from"

        @JvmStatic
        fun createIntent(context: Context, item: FeedItem, navFrom: String): Intent =
                Intent(context, DetailActivity::class.java)
                        .putExtra(EXTRA_URL, item.sourceURL)
                        .putExtra(EXTRA_TITLE, item.strippedTitle)
                        .putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
