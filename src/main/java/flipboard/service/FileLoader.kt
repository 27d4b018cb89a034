/*
 * Fetches one file on a background thread and reports the outcome in two ways: to listeners on the
 * main thread, and through a replaying subject for Rx callers. Neither hears anything until
 * startLoading is called, and contents stays null until a load succeeds.
 */
package flipboard.service

import okhttp3.HttpUrl
import okhttp3.Request
import rx.Observable
import rx.subjects.BehaviorSubject
import java.net.HttpURLConnection
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Loads one file: a file of the API server (by name) or a URL. Listeners hear on the main thread,
 * always after the call that started the load has returned.
 */
class FileLoader(val name: String) {

    interface FileListener {
        fun onLoaded(fileId: String, data: ByteArray, fromCache: Boolean)
        fun onFailure(message: String)
        fun onMaintenance(message: String)
    }

    private val listeners = CopyOnWriteArrayList<FileListener>()
    @Volatile
    private var contents: ByteArray? = null
    /**
     * A BehaviorSubject replays its value and its end, so a subscriber that arrives after the load
     * still gets the loader or the error.
     */
    private val loaded = BehaviorSubject.create<FileLoader>()

    fun addListener(listener: FileListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: FileListener?) {
        listeners.remove(listener)
    }

    /** The file's bytes once loaded, else null. */
    fun contents(): ByteArray? = contents

    /**
     * Names starting with "http" are used as full URLs. Any other name goes under the API server's
     * /v1/static/ path, so "config.json" becomes base + "/v1/static/config.json".
     */
    fun url(): HttpUrl = if (name.startsWith("http")) HttpUrl.get(name)
        else HttpUrl.get(FlapClient.client.baseUrl().trimEnd('/') + "/v1/static/" + name)

    fun startLoading() {
        FlipboardManager.execute(Runnable {
            try {
                FlapClient.client.httpClient.newCall(Request.Builder().url(url()).build()).execute().use { response ->
                    val body = response.body()?.bytes() ?: ByteArray(0)
                    when {
                        response.isSuccessful -> {
                            // This is set before the listeners are posted, so contents() is
                            // non-null when onLoaded runs.
                            contents = body
                            loaded.onNext(this)
                            loaded.onCompleted()
                            post { it.onLoaded(name, body, false) }
                        }
                        // A 503 is treated as server maintenance, and the body text goes to
                        // onMaintenance.
                        response.code() == HttpURLConnection.HTTP_UNAVAILABLE -> {
                            loaded.onError(java.io.IOException("maintenance"))
                            post { it.onMaintenance(String(body)) }
                        }
                        else -> {
                            loaded.onError(java.io.IOException("HTTP " + response.code()))
                            post { it.onFailure("HTTP " + response.code()) }
                        }
                    }
                }
            } catch (e: Exception) {
                loaded.onError(e)
                post { it.onFailure(e.toString()) }
            }
        })
    }

    /** Emits this loader once [startLoading] has loaded the file. */
    fun observe(): Observable<FileLoader> = loaded.asObservable()

    private fun post(call: (FileListener) -> Unit) {
        // Posting moves the listener calls to the main thread. The copy-on-write list lets
        // listeners remove themselves while they are being called.
        FlipboardManager.postOnMainThread(Runnable { listeners.forEach(call) })
    }
}
