/*
 * Shows a swipeable sequence of four full-screen images with a caption and a row of dot
 * indicators, ending on a page whose skip button leaves the screen. initData builds one dot, one
 * caption and one image container per entry of pageArray, so views, dots and strArray share the
 * same indices, then hands the containers to a ViewPager. The page-change listener and
 * setDotBackground look up those lists by the selected position, so they rely on initData having
 * filled them. The launch extra "type" decides whether the skip button opens LoginSelectActivity
 * before finishing.
 */
package com.calvadex.commonui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.calvadex.commonui.R
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.base.PageAdapter
import com.calvadex.commonutils.utils.PublicUtils
import com.bumptech.glide.Glide

class PageActivity : BaseActivity() {

    /**
     * The order here is the page order, and each entry also gets a dot and a caption from the same
     * index in initData.
     */
    private val pageArray = intArrayOf(
        R.drawable.page1,
        R.drawable.page2,
        R.drawable.page3,
        R.drawable.page4
    )
    private val views = ArrayList<View>()
    private val dots = ArrayList<View>()
    /**
     * Read from the "type" extra with a default of 1, and only 1 makes the skip button open
     * LoginSelectActivity.
     */
    private var type = 1
    /**
     * Captions are kept in page order so that setDotBackground can pick one by page index.
     */
    private val strArray = ArrayList<String>()

    override fun setLayoutViewId(): Int {
        return R.layout.activity_page
    }

    override fun initView() {
        val context = this as Activity
        PublicUtils.setStatusBarView(context, findViewById(R.id.page_status_bar))
        PublicUtils.setAndroidNativeLightStatusBar(context, false)
        type = intent.getIntExtra("type", 1)

        PublicUtils.setFont(this, findViewById(R.id.description_tv), "Italic")
    }

    override fun initData() {
        // This must hold at least as many captions as pageArray has images, because strings[i]
        // throws for any page beyond its end.
        val strings = arrayOf(
            getString(R.string.page_description_one),
            getString(R.string.page_description_two),
            getString(R.string.page_description_three),
            getString(R.string.page_description_four)
        )

        // Every dot shares this 20 x 20 pixel size with 20 pixel side margins, so neighbouring
        // dots sit 40 pixels apart.
        val params = LinearLayout.LayoutParams(20, 20)
        params.setMargins(20, 0, 20, 0)
        for (i in pageArray.indices) {

            strArray.add(strings[i])
            dots.add(ImageView(this))
            findViewById<LinearLayout>(R.id.page_dot).addView(dots[i], params)

            // Each image is wrapped in a centered LinearLayout, and the pager page is the wrapper,
            // not the ImageView.
            val linearLayout = LinearLayout(this)
            linearLayout.gravity = Gravity.CENTER

            val imageView = ImageView(this)
            imageView.layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            // FIT_XY stretches the drawable to fill the page without keeping its aspect ratio.
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            Glide.with(applicationContext).load(pageArray[i]).into(imageView)
            linearLayout.addView(imageView)
            views.add(linearLayout)
        }

        val pageAdapter = PageAdapter(views)
        val viewPager: ViewPager = findViewById(R.id.page_view)
        viewPager.adapter = pageAdapter
        // Highlights the first dot and shows the first caption for the page the pager opens on.
        setDotBackground(0)
    }

    override fun initListener() {
        findViewById<ViewPager>(R.id.page_view).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // With four pages the last position is 3, and moving back from it restores the dots
            // and hides the skip button again.
            override fun onPageSelected(position: Int) {
                setDotBackground(position)

                // The last page hides the dots and shows the skip button
                if (position == pageArray.size - 1) {
                    findViewById<LinearLayout>(R.id.page_dot).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.page_skip).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.page_dot).visibility = View.VISIBLE
                    findViewById<Button>(R.id.page_skip).visibility = View.INVISIBLE

                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        findViewById<Button>(R.id.page_skip).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Any other type only finishes this activity.
                if (type == 1) {
                    LoginSelectActivity.start(this@PageActivity)
                }
                finish()
            }

        })

    }

    /**
     * Also replaces the caption, so index must be a valid position in strArray. For example, 2
     * shows the third caption, fills dot 2 with solid_bg and gives the other three dots hollow_bg.
     */
    private fun setDotBackground(index: Int) {
        findViewById<TextView>(R.id.description_tv).text = strArray.get(index)
        for (i in dots.indices) {
            if (i == index) {
                dots[i].background = ContextCompat.getDrawable(this, R.drawable.solid_bg)
            } else {
                dots[i].background = ContextCompat.getDrawable(this, R.drawable.hollow_bg)
            }
        }
    }

    companion object {
        private const val TAG = "PageActivity"

        /**
         * Callers pass the type that the skip button later checks, and 1 leads on to
         * LoginSelectActivity.
         */
        fun start(context: Context, type: Int) {
            val intent = Intent(context, PageActivity::class.java)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }
}
