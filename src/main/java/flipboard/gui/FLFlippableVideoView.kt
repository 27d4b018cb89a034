/*
 * FLFlippableVideoView wraps a VideoView that fills the frame. Playback starts only through
 * play(), and only when both the page-active and auto-play flags are set. setPageActive and
 * setAutoPlay only record these flags and never start or stop the video. Once the video size is
 * known, the view's height follows the video's aspect ratio.
 */
package flipboard.gui

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.VideoView

/** An inline video on a page: plays while its page is active and auto-play is on. */
class FLFlippableVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val videoView = VideoView(context)
    private var videoWidth = 0
    private var videoHeight = 0
    private var pageActive = false
    private var autoPlay = false

    init {
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setVideoUrl(url: String?) {
        if (url != null) videoView.setVideoURI(Uri.parse(url))
    }

    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    fun setPageActive(active: Boolean) {
        pageActive = active
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    fun isPlaying(): Boolean = videoView.isPlaying

    fun play() {
        // With either flag off this does nothing, so a call made before both flags are set has no
        // effect and must be made again afterwards.
        if (pageActive && autoPlay) videoView.start()
    }

    fun pause() {
        videoView.pause()
    }

    /** Keeps the video's aspect ratio within the given width. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An exact height from the parent always wins. The aspect ratio applies only when the
        // height is unspecified or capped. For example, a width of 1080 and a 1920x1080 video give
        // 1080*1080/1920 = 607 px, cut down to the AT_MOST limit if that is smaller.
        if (videoWidth > 0 && videoHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            var height = width * videoHeight / videoWidth
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec))
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
