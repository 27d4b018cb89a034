package flipboard.gui

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import flipboard.flip.FlipView

/**
 * Pages side by side that the user swipes between (home's favourite sections). A page that shows a
 * cover (a flip view on its first page) uses the light indicator; a page of items the dark one.
 */
class CarouselView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    var pages: List<View> = emptyList()
        private set

    fun setPages(pages: List<View>) {
        this.pages = pages
        adapter = object : PagerAdapter() {
            override fun getCount(): Int = pages.size
            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val page = pages[position]
                if (page.parent == null) container.addView(page)
                return page
            }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        offscreenPageLimit = Math.max(1, pages.size)
        setActivePage(currentItem)
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = setActivePage(position)
        })
    }

    private fun setActivePage(position: Int) {
        pages.forEachIndexed { i, page -> (page as? FlipView)?.setActive(i == position) }
    }

    fun usesLightIndicator(position: Int): Boolean = (pages.getOrNull(position) as? FlipView)?.currentPage == 0
}
