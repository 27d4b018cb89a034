package flipboard.io

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/** The client of each WebView that shows web pages: requests to blocked ad hosts get an empty answer. */
open class AdBlockingWebViewClient : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val host = request.url.host
        return if (host != null && AdBlocker.isHostBlocked(host)) AdBlocker.blockedResponse() else null
    }
}
