package flipboard.service

import okhttp3.HttpUrl
import okhttp3.Request
import rx.Observable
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

    fun addListener(listener: FileListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: FileListener?) {
        listeners.remove(listener)
    }

    /** The file's bytes once loaded, else null. */
    fun contents(): ByteArray? = contents

    fun url(): HttpUrl = if (name.startsWith("http")) HttpUrl.get(name)
        else HttpUrl.get(FlapClient.client.baseUrl().trimEnd('/') + "/v1/static/" + name)

    fun startLoading() {
        FlipboardManager.execute(Runnable {
            try {
                FlapClient.client.httpClient.newCall(Request.Builder().url(url()).build()).execute().use { response ->
                    val body = response.body()?.bytes() ?: ByteArray(0)
                    when {
                        response.isSuccessful -> {
                            contents = body
                            post { it.onLoaded(name, body, false) }
                        }
                        response.code() == 503 -> post { it.onMaintenance(String(body)) }
                        else -> post { it.onFailure("HTTP " + response.code()) }
                    }
                }
            } catch (e: Exception) {
                post { it.onFailure(e.toString()) }
            }
        })
    }

    /** Emits this loader once the file has loaded. */
    fun observe(): Observable<FileLoader> = Observable.fromCallable {
        if (contents == null) {
            FlapClient.client.httpClient.newCall(Request.Builder().url(url()).build()).execute().use { contents = it.body()?.bytes() }
        }
        this
    }

    private fun post(call: (FileListener) -> Unit) {
        FlipboardManager.postOnMainThread(Runnable { listeners.forEach(call) })
    }
}
