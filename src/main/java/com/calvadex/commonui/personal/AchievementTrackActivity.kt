/*
 * Shows a list of AchievementBean passed in through an intent in two synchronised views: a
 * horizontal strip of dates built by AchievementTrackAdapter, and a ViewPager with one inflated
 * page per achievement. start() puts the list in the "list" extra. init() copies that list into
 * dataList, which initView hands to the adapter and initData walks to build the pages, so init
 * must have filled dataList before those two read it. Each page's icon and texts are chosen from
 * the bean's type and achievementType. Distances are shown in miles when the per-device flag read
 * by isMi() is set. Selecting a page calls checkData, which scrolls the strip to the same index
 * and highlights only that date.
 */
package com.calvadex.commonui.personal

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.AchievementBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.base.PageAdapter
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.bumptech.glide.Glide
import java.io.Serializable

class AchievementTrackActivity : BaseActivity() {
    /**
     * Beans in the order they were received; index i here is page i of the pager and item i of the
     * strip, which is what checkData relies on.
     */
    private val dataList = ArrayList<AchievementBean>()
    /**
     * One inflated page per bean, filled in initData and handed to PageAdapter.
     */
    private val views = ArrayList<View>()
    /**
     * Assigned in initView; checkData reads it, and reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: AchievementTrackAdapter
    override fun setLayoutViewId(): Int {
        return R.layout.activity_achievement_track
    }

    companion object {
        private const val TAG = "AchievementTrackActivity"

        fun start(context: Context, list: ArrayList<AchievementBean>) {
            val intent = Intent(context, AchievementTrackActivity::class.java)
            // Passed as a Serializable extra under the key "list", the same key init reads back.
            intent.putExtra("list", list as Serializable)
            context.startActivity(intent)
        }
    }

    override fun init() {
        // Unchecked cast; if the extra is missing the result is null and dataList stays empty,
        // giving an empty strip and no pages.
        val list = intent.getSerializableExtra("list") as ArrayList<AchievementBean>?
        if (list != null) {
            dataList.addAll(list)
        }

    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.achievement_track)
        Glide.with(applicationContext)
                .load(R.drawable.ride_orbit)
                .into(findViewById(R.id.ride_orbit_img))
        findViewById<RecyclerView>(R.id.achievement_list).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        adapter = AchievementTrackAdapter()
        findViewById<RecyclerView>(R.id.achievement_list).adapter = adapter
        // The adapter gets the same bean instances, so isCheck flags changed later in checkData
        // are seen when items rebind.
        adapter.setList(dataList)

    }

    override fun initData() {
        for (achievementBean in dataList) {
            val inflate = layoutInflater.inflate(R.layout.achievement_page_item, null)
            val target_img = inflate.findViewById<ImageView>(R.id.target_img)
            val target_tv = inflate.findViewById<TextView>(R.id.target_tv)
            val goal_achieved_tv = inflate.findViewById<TextView>(R.id.goal_achieved_tv)
            val goal_achieved_description_tv = inflate.findViewById<TextView>(R.id.goal_achieved_description_tv)
            PublicUtils.setFont(this, target_tv, "Number")
            PublicUtils.setFont(this, goal_achieved_tv, "Italic")
            val value = if (!TextUtils.isEmpty(achievementBean.number)) {
                achievementBean.number.toDouble()
            } else {
                0.toDouble()
            }
            // Both codes are compared as strings; any other value leaves that page's image and
            // texts at the layout defaults, but the page is still added to views.
            when (achievementBean.type) {
                "1" -> {//长途骑行
                    when (achievementBean.achievementType) {
                        "1" -> {//公里数 1是公里 2是时间
                            target_img.setImageResource(AchievementUtils.getKmIcon(value))
                            // Double.toString keeps the decimal, so 12 km becomes "12.0";
                            // getTargetValue converts it only in mile mode.
                            target_tv.text = getTargetValue(value.toString())
                            goal_achieved_description_tv.text = String.format(getString(R.string.achievement_page_tv_1), getMileageDes(value.toString()))
                            goal_achieved_tv.text = getString(R.string.reach_achievement)
                        }
                        "2" -> {//时长
                            target_img.setImageResource(AchievementUtils.getHourIcon(value))
                            // Hours are shown as the raw Double, for example "2.0", and are never
                            // converted.
                            target_tv.text = "$value"
                            goal_achieved_description_tv.text = String.format(getString(R.string.achievement_page_tv_1), String.format(getString(R.string.achievement_page_tv_4), "${value}"))
                            goal_achieved_tv.text = getString(R.string.reach_achievement)
                        }
                        "3" -> {//单日最远长途骑行
                            target_img.setImageResource(AchievementUtils.getSingleIcon(value))
                            target_tv.text = getTargetValue(value.toString())
                            goal_achieved_description_tv.text = String.format(getString(R.string.achievement_page_tv_1), getMileageDes(value.toString()))
                            goal_achieved_tv.text = getString(R.string.reach_achievement)
                        }
                    }
                }
                "2" -> {
                    // Type "2" uses the target icon sets with achievement_page_tv_2 and
                    // goal_achieved for kinds "1" and "2".
                    when (achievementBean.achievementType) {
                        "1" -> {//目标公里数 1是公里 2是时间
                            target_img.setImageResource(AchievementUtils.getTargetKmIcon(value))
                            target_tv.text = getTargetValue(value.toString())
                            goal_achieved_description_tv.text = String.format(getString(R.string.achievement_page_tv_2), getMileageDes(value.toString()))
                            goal_achieved_tv.text = getString(R.string.goal_achieved)
                        }
                        "2" -> {//时长
                            target_img.setImageResource(AchievementUtils.getTargetHourIcon(value))
                            target_tv.text = "$value"
                            goal_achieved_description_tv.text = String.format(getString(R.string.achievement_page_tv_2), String.format(getString(R.string.achievement_page_tv_4), "${value}"))
                            goal_achieved_tv.text = getString(R.string.goal_achieved)
                        }
                        "3" -> {//单日最远长途骑行  目标没有
                            // Kind "3" here uses the same icon and strings as kind "3" under type
                            // "1".
                            target_img.setImageResource(AchievementUtils.getSingleIcon(value))
                            target_tv.text = getTargetValue(value.toString())
                            goal_achieved_description_tv.text = String.format(getString(R.string.achievement_page_tv_1), getMileageDes(value.toString()))
                            goal_achieved_tv.text = getString(R.string.reach_achievement)
                        }
                    }
                }
            }
            views.add(inflate)
        }
        // Pages are built once from dataList; later changes to dataList do not reach the pager.
        val pageAdapter = PageAdapter(views)
        findViewById<ViewPager>(R.id.achievement_page).adapter = pageAdapter
        findViewById<ViewPager>(R.id.achievement_page).currentItem = 0
    }

    /**
     * Returns the kilometre text unchanged unless isMi() is true, when PublicUtils.kilometerToMile
     * converts it.
     */
    private fun getTargetValue(targetValue: String): String {
        var target = targetValue
        if (isMi()) {
            target = PublicUtils.kilometerToMile(targetValue)
        }
        return target
    }

    /**
     * Picks the mile format string with a converted value in mile mode, else the kilometre format
     * string with the value as given.
     */
    private fun getMileageDes(targetValue: String): String {
        var target = if (isMi()) {
            String.format(getString(R.string.achievement_page_tv_3_two), PublicUtils.kilometerToMile(targetValue))
        } else {
            String.format(getString(R.string.achievement_page_tv_3), targetValue)
        }
        return target
    }

    override fun initSubscribe() {
    }

    override fun initListener() {
        // Only onPageSelected does work, so a swipe to page i highlights date i in the strip.
        findViewById<ViewPager>(R.id.achievement_page).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                checkData(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
    }

    /**
     * Scrolls the strip to the selected index, sets isCheck true only at that index and false on
     * every other bean, then rebinds all items so the colours update; this works because the pager
     * position and the adapter index come from the same dataList order.
     */
    private fun checkData(position: Int) {
        findViewById<RecyclerView>(R.id.achievement_list).scrollToPosition(position)
        for (index in 0 until adapter.data.size) {
            if (index == position) {
                adapter.data[index].isCheck = true
            } else {
                adapter.data[index].isCheck = false
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun isMi(): Boolean {
        // The preference key is built from the stored current device, for example device "abc"
        // reads "abc_is_it_mile"; it is read on each call, so every conversion uses the current
        // value.
        return SpUtils.getBooleanNotSp(String.format("%s_is_it_mile", SpUtils.getStringNotSp("current_device")))
    }
}
