package flipboard.util

import java.io.File
import flipboard.service.FlipboardManager
import android.util.Pair
import android.content.Context
import android.graphics.PointF
import android.support.annotation.DrawableRes
import android.view.View
import android.view.ViewTreeObserver
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import android.widget.ImageView
import flipboard.gui.FLMediaView
import flipboard.model.Image
import okhttp3.OkHttpClient

/**
 * Loads images into views through Picasso. An image with a focus point is cropped around it
 * (FocusedCropTransformation) to the size of the view it goes into.
 */
object ContentCacheUtil {

    /** The bytes the cache holds and the size chosen for it, as texts. */
    @JvmStatic
    fun getCacheStatus(): Pair<String, String>? {
        val used = FlipboardManager.instance.context.cacheDir.walkBottomUp().filter(File::isFile).sumOf(File::length)
        return Pair(String.format("%.1f MB", used / 1048576.0), FlipboardManager.instance.prefs.getString("cache_size", "128MB"))
    }


    private val client by lazy { OkHttpClient() }

    @JvmStatic
    fun getHttpClient(): OkHttpClient = client

    @JvmStatic
    fun with(context: Context): Loader = Loader(context)

    /** Drops the images kept in memory. */
    @JvmStatic
    fun clearMemory() {
        memoryCache?.clear()
    }

    private var memoryCache: LruCache? = null
    private var picasso: Picasso? = null

    private fun picasso(context: Context): Picasso = picasso ?: LruCache(context).let { cache ->
        memoryCache = cache
        Picasso.Builder(context.applicationContext).memoryCache(cache).build().also { picasso = it }
    }

    class Loader internal constructor(private val context: Context) {
        @DrawableRes
        private var placeholder = 0

        /** The placeholder of the requests this loader makes. */
        fun placeholder(@DrawableRes placeholder: Int): Loader {
            this.placeholder = placeholder
            return this
        }

        fun load(image: Image?): Request = Request(context, image?.getLargestAvailableUrl(), image).placeholder(placeholder)
        fun load(url: String?): Request = Request(context, url, null).placeholder(placeholder)
    }

    class Request internal constructor(private val context: Context, private val url: String?, private val image: Image?) {
        @DrawableRes
        private var placeholder = 0

        fun getUrl(): String? = url

        /** Shown while the image loads, and in place of an image that has no URL. */
        fun placeholder(@DrawableRes placeholder: Int): Request {
            this.placeholder = placeholder
            return this
        }

        fun into(view: FLMediaView) {
            val target = view.imageView
            if (url == null) {
                if (placeholder != 0) target.setImageResource(placeholder) else target.setImageDrawable(null)
                return
            }
            // An animated GIF plays through the app's own loader (MovieDrawable).
            if (url.substringBefore('?').endsWith(".gif", ignoreCase = true)) {
                Load.with(context).placeholder(placeholder).load(url).into(view)
                return
            }
            val focus = image?.focus
            if (focus != null && focus.size == 2 && (view.width == 0 || view.height == 0)) {
                // The crop needs the view's size: load once it is laid out.
                view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        view.viewTreeObserver.removeOnPreDrawListener(this)
                        into(view)
                        return true
                    }
                })
                if (placeholder != 0) target.setImageResource(placeholder)
                return
            }
            var creator = picasso(context).load(url)
            if (placeholder != 0) creator = creator.placeholder(placeholder)
            creator = if (focus != null && focus.size == 2) {
                creator.transform(FocusedCropTransformation(view.width, view.height, PointF(focus[0], focus[1])))
            } else {
                if (target.scaleType == ImageView.ScaleType.FIT_CENTER) creator.fit().centerInside() else creator.fit().centerCrop()
            }
            creator.into(target)
        }
    }
}
