/*
 * Hosts two tabs of maintenance records in a ViewPager, each tab a VehicleMaintenanceFragment
 * given its list type through the "type" argument: 1 for the first page and 2 for the second. The
 * tab headers and the pager steer each other. A header tap sets the pager's current item, and each
 * page selection calls checkTab to restyle the headers. Positions in fragments, tabTvArray and
 * tabLineArray must stay aligned, since the same index picks the page, its label and its
 * underline.
 */
package com.calvadex.commonui.personal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.calvadex.commonui.R
import com.calvadex.commonutils.base.BaseActivity
import kotlinx.android.synthetic.main.activity_vehicle_maintenance.*

class VehicleMaintenanceActivity : BaseActivity() {

    override fun setLayoutViewId(): Int {
        return R.layout.activity_vehicle_maintenance
    }

    // Both pages are created up front and returned by index from the adapter, and getCount follows
    // this list's size.
    private val fragments = ArrayList<Fragment>()

    private val tabTvArray = ArrayList<TextView>()
    private val tabLineArray = ArrayList<View>()

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.vehicle_maintenance)

        tabTvArray.add(maintainance_tv)
        tabTvArray.add(repair_tv)
        tabLineArray.add(maintainance_line)
        tabLineArray.add(repair_line)

        var fragment1 = VehicleMaintenanceFragment()
        var fragment2 = VehicleMaintenanceFragment()

        val bundle1 = Bundle()
        bundle1.putInt("type", 1)
        fragment1.arguments = bundle1


        val bundle2 = Bundle()
        bundle2.putInt("type", 2)
        fragment2.arguments = bundle2

        fragments.add(fragment1)
        fragments.add(fragment2)

        val fragmentPagerAdapter = object :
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

        vehicle_maintenance_viewpager.adapter = fragmentPagerAdapter
        vehicle_maintenance_viewpager.currentItem = 0
        // Setting the pager to the item it already starts on reports no page selection, so the
        // first tab's style is applied directly.
        checkTab(0)

    }

    override fun initData() {

    }

    override fun initListener() {

        maintainance_layout.setOnClickListener {
            vehicle_maintenance_viewpager.currentItem = 0
        }

        repair_layout.setOnClickListener {
            vehicle_maintenance_viewpager.currentItem = 1
        }

        vehicle_maintenance_viewpager.addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                checkTab(position)
            }
        })
    }

    override fun initSubscribe() {

    }

    // Loops over the underline list and indexes the label list with the same i, so the label list
    // needs at least as many entries as the underline list. For example, position 1 makes label 1
    // black with a visible underline, while label 0 gets the description color and its underline
    // is hidden but still takes space.
    private fun checkTab(position: Int) {
        for (i in 0 until tabLineArray.size) {
            if (i == position) {
                tabTvArray[i].setTextColor(ContextCompat.getColor(this, R.color.black))
                tabLineArray[i].visibility = View.VISIBLE
            } else {
                tabTvArray[i].setTextColor(ContextCompat.getColor(this, R.color.description_color))
                tabLineArray[i].visibility = View.INVISIBLE
            }
        }
    }

    companion object {
        private const val TAG = "VehicleMaintenanceActivity"

        fun start(context: Context) {
            val intent = Intent(context, VehicleMaintenanceActivity::class.java)
            context.startActivity(intent)
        }
    }
}
