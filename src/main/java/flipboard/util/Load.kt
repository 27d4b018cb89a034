/*
 * Loads an image for an FLMediaView off the main thread. The Loader collects a placeholder and a
 * URL. into() shows the placeholder at once, downloads the bytes on an IO thread through
 * FlapClient's HTTP client, decodes them and sets the drawable on the main thread. The view's tag
 * holds the URL last asked for, so a late answer for an older request is dropped. Bytes with the
 * GIF signature become a MovieDrawable; other bytes become a BitmapDrawable.
 */
package flipboard.util

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Movie
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.service.FlapClient
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import okhttp3.Request
import rx.Observable

/** Loads images into views: a placeholder at once, then the image; an animated GIF plays as a Movie. */
object Load {

    @JvmStatic
    fun with(context: Context) = Loader(context)

    class Loader(private val context: Context) {
        private var placeholder = 0
        private var url: String? = null

        /** A colour or drawable resource shown until the image is in. */
        fun placeholder(id: Int) = apply { placeholder = id }

        fun load(image: Image?) = apply { url = image?.largeURL }

        fun load(url: String?) = apply { this.url = url }

        // The view is tagged first, even when url is null, so any pending download for an earlier
        // URL no longer matches the tag and is discarded. With no URL, only the placeholder is
        // shown.
        fun into(view: FLMediaView) {
            view.tag = url
            if (placeholder != 0) view.setDrawable(placeholderDrawable())
            val url = url ?: return
            Observable.fromCallable { decode(download(url)) }
                .subscribeOnIo()
                .observeOnMain()
                .subscribe(object : NoopSubscriber<Drawable?>() {
                    // A null drawable means neither decoder could read the bytes, and the
                    // placeholder stays.
                    override fun onNext(t: Drawable?) {
                        // The view may have been given another image meanwhile.
                        if (t != null && view.tag == url) view.setDrawable(t)
                    }
                })
        }

        // A placeholder id may name a colour resource, drawn as a flat ColorDrawable, or a
        // drawable resource.
        private fun placeholderDrawable(): Drawable? =
            if (context.resources.getResourceTypeName(placeholder) == "color") ColorDrawable(ContextCompat.getColor(context, placeholder))
            else ContextCompat.getDrawable(context, placeholder)

        // Runs on the IO thread, and use closes the response once its body is read.
        private fun download(url: String): ByteArray =
            FlapClient.client.httpClient.newCall(Request.Builder().url(url).build()).execute().use { it.body()!!.bytes() }

        private fun decode(bytes: ByteArray): Drawable? =
            if (isGif(bytes)) Movie.decodeByteArray(bytes, 0, bytes.size)?.let { MovieDrawable(it) }
            else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { BitmapDrawable(context.resources, it) }
    }

    /**
     * The first four bytes must be the ASCII text GIF8, which starts both GIF87a and GIF89a
     * headers. Arrays of six bytes or fewer never count as GIF.
     */
    @JvmStatic
    fun isGif(bytes: ByteArray): Boolean = bytes.size > 6 && String(bytes, 0, 4, Charsets.US_ASCII) == "GIF8"
}
