/*
 * OkHttp cookie jar that stores cookies from two fixed hosts and sends them back only to those
 * hosts. Other hosts get no cookies, and their cookies are discarded.
 */
package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps cookies only for the trusted hosts.
 */
class TrustedHostCookieJar : CookieJar {

    /**
     * One list shared by both hosts; each trusted response replaces it outright instead of
     * merging.
     */
    private var cookies: List<Cookie> = emptyList()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (isTrustedUrl(url)) {
            this.cookies = cookies
        } else {
            if (CookieLog.log.isEnabled) {
                CookieLog.log.debug("Rejecting cookies from $url")
            }
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return if (isTrustedUrl(url)) {
            cookies
        } else {
            emptyList()
        }
    }

    private fun isTrustedUrl(url: HttpUrl): Boolean =
            when(url.host()) {
                "api.service.example",
                "beta.service.example" -> true
                else -> false
            }

}
