/*
 * Shows the user's profile and rank above three ranking pages for day, week and month, switched by
 * tab taps or swipes. Both taps and swipes go through `setTopTabData` to show the rank for the
 * chosen tab, and a page selection also calls `checkTab` to restyle the tabs. The three rank
 * fields are filled by sticky `CommonEvent`s of type 30 that carry a `RankingListBean`, whose
 * `tab` picks the field to update. `initView` must fill the tab and fragment lists before any
 * listener runs, because `checkTab` and the adapter index them by position. The profile avatar,
 * nickname and note come from `SpUtils`.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.TextUtils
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
import com.calvadex.commonutils.network.bean.RankingListBean
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.greenrobot.eventbus.Subscribe

class RankingActivity : BaseActivity() {
    override fun setLayoutViewId(): Int = R.layout.activity_ranking

    private var deviceBean: DeviceBean? = null
    /**
     * Each rank stays 0, and so shows as "0", until an event sets it.
     */
    var dayRank = 0
    var weekRank = 0
    var monthRank = 0
    /**
     * Index i in this list and in both tab lists below stands for the same tab: 0 daily, 1 week, 2
     * month.
     */
    private val fragments = ArrayList<Fragment>()
    private val tabTvArray = ArrayList<TextView>()
    private val tabLineArray = ArrayList<View>()

    override fun init() {
        // A missing or null "deviceBean" extra leaves deviceBean null.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.ranking)
        baseMenuView.visibility = View.VISIBLE
        menuImg.setImageResource(R.drawable.ranking_img_white)

        tabTvArray.add(findViewById(R.id.daily_tv))
        tabTvArray.add(findViewById(R.id.week_tv))
        tabTvArray.add(findViewById(R.id.month_tv))
        tabLineArray.add(findViewById(R.id.daily_line))
        tabLineArray.add(findViewById(R.id.week_line))
        tabLineArray.add(findViewById(R.id.month_line))

        // Fragments are built with 1, 2 and 3 in tab order, so page index 0 to 2 matches the tab
        // lists.
        fragments.add(RankingListFragment(1))
        fragments.add(RankingListFragment(2))
        fragments.add(RankingListFragment(3))

        // With this behavior only the visible page reaches RESUMED and the others stop at STARTED.
        val pagerAdapter = object :
            FragmentPagerAdapter(
                supportFragmentManager,
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
            ) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }
        }
        findViewById<ViewPager>(R.id.ranking_list_viewpager).adapter = pagerAdapter
        // With three pages, a limit of 2 keeps every page alive whichever one is showing.
        findViewById<ViewPager>(R.id.ranking_list_viewpager).offscreenPageLimit = 2
        findViewById<ViewPager>(R.id.ranking_list_viewpager).currentItem = 0
    }

    override fun initData() {
        try {
            // An empty stored avatar falls back to the default drawable, and the placeholder and
            // error images cover loading and failure, all circle-cropped.
            Glide.with(this)
                .load(if (!TextUtils.isEmpty(SpUtils.getStringSp("sp_avatar"))) SpUtils.getStringSp("sp_avatar") else R.drawable.default_head)
                .apply(
                    RequestOptions().circleCrop().placeholder(R.drawable.default_head)
                        .error(R.drawable.default_head)
                )
                .into(findViewById(R.id.user_avatar_img))
            // An empty stored value shows the no_data string instead, and any exception in this
            // block is only printed.
            findViewById<TextView>(R.id.username_tv).text =
                if (!TextUtils.isEmpty(SpUtils.getStringSp("sp_nickname"))) SpUtils.getStringSp(
                    "sp_nickname"
                ) else getString(R.string.no_data)
            findViewById<TextView>(R.id.userinfo_tv).text =
                if (!TextUtils.isEmpty(SpUtils.getStringSp("sp_note"))) SpUtils.getStringSp(
                    "sp_note"
                ) else getString(R.string.no_data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun initListener() {
        baseMenuView.setOnClickListener {
            // The menu opens RecordActivity for the same device, which may be null.
            RecordActivity.start(this, deviceBean)
        }

        findViewById<LinearLayout>(R.id.daily_layout).setOnClickListener {
            // Changing currentItem fires onPageSelected, and so checkTab, only when the page
            // actually changes, while this direct call refreshes the number even when the tab is
            // already showing.
            findViewById<ViewPager>(R.id.ranking_list_viewpager).currentItem = 0
            setTopTabData(0)
        }
        findViewById<LinearLayout>(R.id.week_layout).setOnClickListener {
            findViewById<ViewPager>(R.id.ranking_list_viewpager).currentItem = 1
            setTopTabData(1)
        }
        findViewById<LinearLayout>(R.id.month_layout).setOnClickListener {
            findViewById<ViewPager>(R.id.ranking_list_viewpager).currentItem = 2
            setTopTabData(2)
        }
        findViewById<ViewPager>(R.id.ranking_list_viewpager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Only page selection restyles the tabs, so a tap gets its styling through this
            // callback.
            override fun onPageSelected(position: Int) {
                checkTab(position)
            }

        })
    }

    /**
     * A position outside 0 to 2 blanks the rank number.
     */
    private fun setTopTabData(position: Int) {
        findViewById<TextView>(R.id.ranking_number_tv).text = when (position) {
            0 -> dayRank.toString()
            1 -> weekRank.toString()
            2 -> monthRank.toString()
            else -> ""
        }
    }

    /**
     * The selected tab becomes black, bold, 18sp with its line shown, and the rest become normal,
     * 17sp with their lines INVISIBLE, so the layout keeps their space.
     */
    private fun checkTab(position: Int) {
        setTopTabData(position)
        for (i in 0 until tabTvArray.size) {
            if (i == position) {
                tabTvArray[i].setTextColor(ContextCompat.getColor(this, R.color.black))
                tabTvArray[i].setTypeface(null, Typeface.BOLD)
                tabTvArray[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                tabLineArray[i].visibility = View.VISIBLE
            } else {
                tabTvArray[i].setTextColor(ContextCompat.getColor(this, R.color.description_color))
                tabTvArray[i].setTypeface(null, Typeface.NORMAL)
                tabTvArray[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                tabLineArray[i].visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Sticky, so a type-30 event posted before this subscriber registers is still delivered.
     * Despite its name, this overload takes an event and does not close the activity.
     */
    @Subscribe(sticky = true)
    fun finish(event: CommonEvent) {
        if (event.type == 30) {
            try {
                // A failed cast or a non-numeric position lands in the catch and leaves the
                // earlier ranks unchanged.
                val result = event.`object` as RankingListBean
                // per-device flag: show distances in miles
                if (SpUtils.getBooleanNotSp(
                        String.format(
                            "%s_is_it_mile",
                            deviceBean?.mac ?: ""
                        )
                    )
                ) {
                    // The distance label is overwritten by every event, whatever its tab, and null
                    // steps count as "0".
                    findViewById<TextView>(R.id.distance_tv).text =
                        PublicUtils.kilometerToMile(result.steps ?: "0") + getString(R.string.mi)
                } else {
                    findViewById<TextView>(R.id.distance_tv).text =
                        (result.steps ?: "0") + getString(R.string.km)
                }
                // Only the daily rank updates the number at once, while week and month ranks show
                // when their tab is next chosen.
                when (result.tab) {
                    0 -> {
                        dayRank = result.position.toInt()
                        setTopTabData(0)
                    }
                    1 -> {
                        weekRank = result.position.toInt()
                    }
                    2 -> {
                        monthRank = result.position.toInt()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private val TAG = RankingActivity::class.java.simpleName

        fun start(context: Context, deviceBean: DeviceBean?) {
            context.startActivity(Intent(context, RankingActivity::class.java).apply {
                putExtra("deviceBean", deviceBean)
            })
        }
    }
}
