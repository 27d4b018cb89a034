package flipboard.service

import flipboard.io.NetworkManager
import okhttp3.Request
import rx.Observable
import rx.subjects.BehaviorSubject

/** Loads a file from [url] in the background; observers get the loader once its contents are in. */
class FileLoader(val url: String) {

    @Volatile
    private var contents: ByteArray? = null
    private val loaded = BehaviorSubject.create<FileLoader>()

    fun observe(): Observable<FileLoader> = loaded.asObservable()

    fun contents(): ByteArray? = contents

    fun startLoading() {
        FlipboardManager.execute(Runnable {
            try {
                val response = NetworkManager.client.newCall(NetworkManager.addCookieJarRequest().url(url).build()).execute()
                response.use {
                    if (!it.isSuccessful) throw java.io.IOException("HTTP ${it.code()} for $url")
                    contents = NetworkManager.openResponseStream(it).use { input -> input.readBytes() }
                }
                loaded.onNext(this)
                loaded.onCompleted()
            } catch (e: Exception) {
                loaded.onError(e)
            }
        })
    }
}
