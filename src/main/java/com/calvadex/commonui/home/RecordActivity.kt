/*
 * Shows records for one device in four swipeable pages with a matching row of tabs, plus mileage
 * and time labels filled in from events. The DeviceBean arrives as an intent extra in init, and
 * initView builds one RecordFragment per page for it, passing 1 to 4 in page order. Tab clicks
 * move the ViewPager, and the pager's page-selected callback restyles the tabs through checkTab.
 * Because of this, tab index i, page index i and index i in tabTvArray and tabLineArray must stay
 * in the same order. refreshData handles CommonEvent codes 31 and 32 and writes the mileage and
 * time labels.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.calvadex.commonui.R
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import org.greenrobot.eventbus.Subscribe

class RecordActivity : BaseActivity() {

    companion object {
        private const val TAG = "RecordActivity"
        /**
         * deviceBean travels as a Serializable extra. A null bean leaves the pager without pages.
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            val intent = Intent(context, RecordActivity::class.java)
            intent.putExtra("deviceBean", deviceBean)
            context.startActivity(intent)
        }
    }

    private var deviceBean: DeviceBean? = null
    private var fragments = arrayListOf<Fragment>()
    /**
     * Filled in initView in daily, week, month, year order; checkTab pairs each entry with the
     * tabLineArray entry at the same index.
     */
    private var tabTvArray: ArrayList<TextView> = arrayListOf()
    private var tabLineArray: ArrayList<View> = arrayListOf()

    override fun setLayoutViewId(): Int {
        return R.layout.activity_record
    }

    override fun init() {
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.record)
        tabTvArray.add(findViewById(R.id.daily_tv))
        tabTvArray.add(findViewById(R.id.week_tv))
        tabTvArray.add(findViewById(R.id.month_tv))
        tabTvArray.add(findViewById(R.id.year_tv))
        tabLineArray.add(findViewById(R.id.daily_line))
        tabLineArray.add(findViewById(R.id.week_line))
        tabLineArray.add(findViewById(R.id.month_line))
        tabLineArray.add(findViewById(R.id.year_line))
        // Without a bean no fragment is added, so getCount returns 0 and the pager stays empty
        // while the tabs remain.
        deviceBean?.let { fragments.add(RecordFragment(1, it)) }
        deviceBean?.let { fragments.add(RecordFragment(2, it)) }
        deviceBean?.let { fragments.add(RecordFragment(3, it)) }
        deviceBean?.let { fragments.add(RecordFragment(4, it)) }
        val pagerAdapter: FragmentPagerAdapter =
            object : FragmentPagerAdapter(
                supportFragmentManager,
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
            ) {
                override fun getItem(position: Int): Fragment {
                    return fragments.get(position)
                }

                override fun getCount(): Int {
                    return fragments.size
                }
            }
        // With four pages and an offscreen limit of 2, up to two pages on each side of the current
        // one are kept; from page 0, for example, pages 1 and 2 stay alive.
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the shown page reach the resumed state.
        findViewById<ViewPager>(R.id.ranking_list_viewpager)
            .setAdapter(pagerAdapter)
        //保存fragment
        findViewById<ViewPager>(R.id.ranking_list_viewpager)
            .setOffscreenPageLimit(2)
        findViewById<ViewPager>(R.id.ranking_list_viewpager)
            .setCurrentItem(0)
    }

    override fun initData() {
        // Each label gets "/" put in front of its current text, so every extra call adds another
        // slash.
        findViewById<TextView>(R.id.daily_tv).text =
            "/" + findViewById<TextView>(R.id.daily_tv).text.toString()
        findViewById<TextView>(R.id.week_tv).text =
            "/" + findViewById<TextView>(R.id.week_tv).text.toString()
        findViewById<TextView>(R.id.month_tv).text =
            "/" + findViewById<TextView>(R.id.month_tv).text.toString()
        findViewById<TextView>(R.id.year_tv).text =
            "/" + findViewById<TextView>(R.id.year_tv).text.toString()

    }

    override fun initListener() {
        // Each tab sets currentItem to its own index, and onPageSelected then calls checkTab, so
        // clicks and swipes take the same styling path.
        findViewById<LinearLayout>(R.id.daily_layout).setOnClickListener {
            findViewById<ViewPager>(R.id.ranking_list_viewpager).currentItem = 0
        }

        findViewById<LinearLayout>(R.id.week_layout).setOnClickListener {
            findViewById<ViewPager>(R.id.ranking_list_viewpager).currentItem = 1
        }

        findViewById<LinearLayout>(R.id.month_layout).setOnClickListener {
            findViewById<ViewPager>(R.id.ranking_list_viewpager).currentItem = 2
        }

        findViewById<LinearLayout>(R.id.year_layout).setOnClickListener {
            findViewById<ViewPager>(R.id.ranking_list_viewpager).currentItem = 3
        }

        //viewpager滑动事件
        findViewById<ViewPager>(R.id.ranking_list_viewpager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    checkTab(position)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })

    }


    /**
     * The selected tab is black, bold and 18sp with its underline visible. Every other tab uses
     * the description colour, normal weight and 17sp, with its underline INVISIBLE so it still
     * takes up space. A position outside 0 to 3 leaves every tab unselected.
     */
    private fun checkTab(position: Int) {
        val len = tabTvArray.size
        for (i in 0 until len) {
            if (i == position) {
                tabTvArray.get(i)
                    .setTextColor(ContextCompat.getColor(this, R.color.black))
                tabTvArray.get(i).setTypeface(null, Typeface.BOLD)
                tabTvArray.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                tabLineArray[i].visibility = View.VISIBLE
            } else {
                tabTvArray.get(i)
                    .setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.description_color
                        )
                    )
                tabTvArray.get(i).setTypeface(null, Typeface.NORMAL)
                tabTvArray.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                tabLineArray[i].visibility = View.INVISIBLE
            }
        }

    }

    @Subscribe
    fun refreshData(event: CommonEvent) {
        when (event.type) {
            31 -> {
                if (event.`object` != null) {
                    // The unit choice is stored per device under the device mac followed by
                    // "_is_it_mile"; a null bean gives just "_is_it_mile". When the flag is true,
                    // the kilometre value goes through kilometerToMile and gets the mile suffix.
                    // Otherwise it is shown as is with the km suffix.
                    if (SpUtils.getBooleanNotSp((deviceBean?.mac ?: "") + "_is_it_mile")) {
                        findViewById<TextView>(R.id.mileage_tv).text =
                            PublicUtils.kilometerToMile(event.`object`.toString()) + getString(R.string.mi)
                    } else {
                        findViewById<TextView>(R.id.mileage_tv).text =
                            event.`object`.toString() + getString(R.string.km)
                    }

                }
            }
            // The time label is the event object as text followed by the hour suffix.
            32 -> {
                findViewById<TextView>(R.id.time_tv).text =
                    event.`object`.toString() + getString(R.string.h)
            }
        }
    }
}
