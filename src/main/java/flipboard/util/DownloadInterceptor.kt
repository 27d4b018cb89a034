package flipboard.util

import okhttp3.Interceptor
import okhttp3.Response

/** Logs each download of the download cache's client with where its answer came from. */
class DownloadInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        log.debug("${chain.request().url()}: ${response.code()}${if (response.networkResponse() == null) " (cache)" else ""}")
        return response
    }

    companion object {
        private val log = Log2.getLogger("download")
    }
}
