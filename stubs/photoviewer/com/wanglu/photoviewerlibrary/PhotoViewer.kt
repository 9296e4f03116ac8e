// Stand-in for PhotoViewer (com.wanglu.photoviewerlibrary.PhotoViewer): a full-screen image pager.
package com.wanglu.photoviewerlibrary

import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Shows a list of images full screen, one page each, starting at the current page. Each image is
 * put into its ImageView by the ShowImageViewInterface. A tap on an image or Back closes it. With
 * the text indicator, "page/count" stands at the bottom. The images open without an animation from
 * their thumbnails, so the container is only kept.
 */
object PhotoViewer {
    const val INDICATOR_TYPE_TEXT = "INDICATOR_TYPE_TEXT"

    interface ShowImageViewInterface {
        fun show(iv: ImageView, url: String)
    }

    private var urls = ArrayList<String>()
    private var currentPage = 0
    private var indicatorType = ""
    private var container: View? = null
    private var showImageViewInterface: ShowImageViewInterface? = null

    fun setData(data: ArrayList<String>): PhotoViewer {
        urls = ArrayList(data)
        return this
    }

    /** One image, opened from the view that shows it. */
    fun setClickSingleImg(url: String, view: ImageView): PhotoViewer {
        urls = arrayListOf(url)
        currentPage = 0
        container = view
        return this
    }

    fun setCurrentPage(page: Int): PhotoViewer {
        currentPage = page
        return this
    }

    fun setIndicatorType(type: String): PhotoViewer {
        indicatorType = type
        return this
    }

    fun setImgContainer(container: RecyclerView): PhotoViewer {
        this.container = container
        return this
    }

    fun setShowImageViewInterface(i: ShowImageViewInterface): PhotoViewer {
        showImageViewInterface = i
        return this
    }

    fun start(activity: AppCompatActivity) {
        val images = ArrayList(urls)
        val loader = showImageViewInterface
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val root = FrameLayout(activity)
        root.setBackgroundColor(Color.BLACK)
        val pager = ViewPager(activity)
        val indicator = TextView(activity)
        indicator.setTextColor(Color.WHITE)
        // Only the text indicator is drawn here; any other type shows nothing, where the library
        // also draws a dot indicator.
        indicator.visibility = if (indicatorType == INDICATOR_TYPE_TEXT && images.size > 1) View.VISIBLE else View.GONE

        pager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = images.size

            override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val iv = ImageView(activity)
                iv.scaleType = ImageView.ScaleType.FIT_CENTER
                iv.setOnClickListener { dialog.dismiss() }
                container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                loader?.show(iv, images[position])
                return iv
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                indicator.text = "${position + 1}/${images.size}"
            }
        })
        val start = currentPage.coerceIn(0, (images.size - 1).coerceAtLeast(0))
        pager.currentItem = start
        indicator.text = "${start + 1}/${images.size}"

        root.addView(pager, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val indicatorParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        indicatorParams.bottomMargin = (24 * activity.resources.displayMetrics.density).toInt()
        root.addView(indicator, indicatorParams)
        dialog.setContentView(root)
        dialog.show()
    }
}
