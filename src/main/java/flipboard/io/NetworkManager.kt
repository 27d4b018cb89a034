package flipboard.io

import okhttp3.OkHttpClient

object NetworkManager {
    @JvmStatic
    val client: OkHttpClient = OkHttpClient()
}
