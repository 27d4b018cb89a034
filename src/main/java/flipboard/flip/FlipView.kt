package flipboard.flip

import android.animation.ValueAnimator
import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.ViewConfiguration
import flipboard.app.flipping.PullRefresh
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import flipboard.gui.section.CarouselPage

/**
 * Pages stacked on top of each other that the user flips through vertically: a fling up flips to
 * the next page, a fling down to the previous one. The pages come from [adapter]; each is held in a
 * [PageWrapper]. While a flip runs, [FlipProgressListener]s hear its progress: forward flips from
 * page p report (v, p, 1), backward flips to page p report (v, p, 0), v running from 0 to 1.
 * Flipping back past the first page asks [refreshListener] to refresh; flipping on past the last
 * page asks it to load more, as does a pull past a fifth of its height, which shows the texts of
 * [pullRefreshConfig].
 */
class FlipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    interface FlipProgressListener {
        fun onFlipProgress(v: Float, position: Int, offset: Int)
    }

    /** Pull to refresh (flip down on the first page) and load more (flip up on the last page). */
    interface RefreshListener {
        fun onRefresh()
        fun onLoadMore()
    }

    private val progressListeners = ArrayList<FlipProgressListener>()
    private val pageListeners = ArrayList<(Int) -> Unit>()
    private val wrappers = HashMap<Int, PageWrapper>()
    private var animator: ValueAnimator? = null
    private var active = false

    var refreshListener: RefreshListener? = null

    var currentPage = 0
        private set

    var adapter: Adapter = EmptyAdapter
        set(value) {
            if (field !== EmptyAdapter) field.unregisterDataSetObserver(observer)
            field = value
            if (value !== EmptyAdapter) value.registerDataSetObserver(observer)
            reload()
        }

    private val observer = object : DataSetObserver() {
        override fun onChanged() = reload()
        override fun onInvalidated() = reload()
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (Math.abs(velocityY) <= Math.abs(velocityX)) return false
            if (velocityY < 0) flipNext() else flipPrevious()
            return true
        }
    })

    fun addFlipProgressListener(listener: FlipProgressListener) {
        progressListeners.add(listener)
    }

    fun removeFlipProgressListener(listener: FlipProgressListener) {
        progressListeners.remove(listener)
    }

    /** Calls [listener] with the new page each time a flip ends. */
    fun addPageChangeListener(listener: (Int) -> Unit) {
        pageListeners.add(listener)
    }

    fun flipNext() {
        if (currentPage + 1 < adapter.count) flipTo(currentPage + 1, true) else refreshListener?.onLoadMore()
    }

    fun flipPrevious() {
        if (currentPage > 0) flipTo(currentPage - 1, true) else refreshListener?.onRefresh()
    }

    /** Flips to [page], with the flip animation when [animate] is set. */
    fun flipTo(page: Int, animate: Boolean) {
        if (page < 0 || page >= adapter.count || page == currentPage) return
        animator?.end()
        val from = currentPage
        val forward = page > from
        val position = if (forward) from else page
        val offset = if (forward) 1 else 0
        val target = pageAt(page)
        target.visibility = View.VISIBLE
        if (width > 0 && target.width == 0) {
            // A page made just now is sized before the flip shows it.
            target.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
            target.layout(0, 0, width, height)
        }
        if (!animate) {
            finishFlip(page, position, offset)
            return
        }
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = FLIP_DURATION
            addUpdateListener { animation -> progressListeners.toList().forEach { it.onFlipProgress(animation.animatedValue as Float, position, offset) } }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    animator = null
                    finishFlip(page, position, offset)
                }
            })
            start()
        }
    }

    private fun finishFlip(page: Int, position: Int, offset: Int) {
        progressListeners.toList().forEach { it.onFlipProgress(1f, position, offset) }
        setPageActive(currentPage, false)
        currentPage = page
        showCurrent()
        setPageActive(currentPage, active)
        pageListeners.toList().forEach { it(page) }
    }

    /** Tells the current page whether this flip view is the page on screen (for inline video). */
    fun setActive(active: Boolean) {
        this.active = active
        setPageActive(currentPage, active)
    }

    private fun setPageActive(page: Int, active: Boolean) {
        (wrappers[page]?.child as? CarouselPage)?.setCarouselPageActive(active)
    }

    /** The wrapper of [page], made from the adapter and added on first use. */
    private fun pageAt(page: Int): PageWrapper = wrappers.getOrPut(page) {
        PageWrapper(context, adapter.getView(page, null, this)).also { addView(it) }
    }

    private fun reload() {
        wrappers.values.forEach { removeView(it) }
        wrappers.clear()
        if (currentPage >= adapter.count) currentPage = Math.max(0, adapter.count - 1)
        showCurrent()
    }

    /** Keeps the current page and its neighbours made, shows only the current one. */
    private fun showCurrent() {
        if (adapter.count == 0) return
        for (page in Math.max(0, currentPage - 1)..Math.min(adapter.count - 1, currentPage + 1)) pageAt(page)
        wrappers.forEach { (page, wrapper) ->
            wrapper.visibility = if (page == currentPage) View.VISIBLE else View.INVISIBLE
            if (page == currentPage) wrapper.bringToFront()
        }
    }

    /** What a pull past the first or last page shows; nothing is drawn without it. */
    var pullRefreshConfig: PullRefresh.PullRefreshConfig? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f
    private var dragging = false
    /** How far the first page is pulled down (> 0) or the last page pulled up (< 0). */
    var pull = 0f
        private set
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        gestures.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downY = ev.y; dragging = false }
            MotionEvent.ACTION_MOVE -> if (Math.abs(ev.y - downY) > touchSlop) dragging = true
        }
        return dragging
    }

    /**
     * A fling flips; a drag down on the first page or up on the last one pulls, and letting go
     * past a fifth of the height refreshes or loads more.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val flung = gestures.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.y
            MotionEvent.ACTION_MOVE -> {
                val dy = event.y - downY
                pull = when {
                    dy > 0 && currentPage == 0 -> dy
                    dy < 0 && currentPage >= adapter.count - 1 -> dy
                    else -> 0f
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!flung && event.actionMasked == MotionEvent.ACTION_UP && pullReleases()) {
                    if (pull > 0) refreshListener?.onRefresh() else refreshListener?.onLoadMore()
                }
                pull = 0f
                dragging = false
                invalidate()
            }
        }
        return true
    }

    private fun pullReleases(): Boolean = pull != 0f && Math.abs(pull) > height / 5f

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val config = pullRefreshConfig ?: return
        if (pull == 0f) return
        val band = Math.min(Math.abs(pull), height / 3f)
        val top = if (pull > 0) 0f else height - band
        textPaint.color = config.backgroundColor
        canvas.drawRect(0f, top, width.toFloat(), top + band, textPaint)
        val text = if (pull > 0) (if (pullReleases()) config.flipUpText else config.flipDownText)
                   else (if (pullReleases()) config.flipUpLoadMoreText else config.flipDownLoadMoreText)
        textPaint.color = Color.DKGRAY
        textPaint.textSize = resources.displayMetrics.density * 16
        if (text != null) canvas.drawText(text, width / 2f, top + band / 2f, textPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        for (i in 0 until childCount) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) getChildAt(i).layout(0, 0, r - l, b - t)
    }

    private object EmptyAdapter : android.widget.BaseAdapter() {
        override fun getCount(): Int = 0
        override fun getItem(position: Int): Any? = null
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View = View(parent!!.context)
    }

    companion object {
        const val FLIP_DURATION = 300L
    }
}
