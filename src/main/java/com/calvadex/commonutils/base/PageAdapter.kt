/*
 * Feeds views from a list the caller owns to a ViewPager, adding and removing the same instances.
 */
package com.calvadex.commonutils.base

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Pages over a fixed list of views, one view per page.
 */
class PageAdapter(private val views: ArrayList<View>) : PagerAdapter() {

    override fun getCount(): Int = views.size

    /**
     * Each page is keyed by its view itself, so identity decides the match.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = views[position]
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The view stays in the list, so it can be added again when its page returns.
        container.removeView(`object` as View)
    }
}
