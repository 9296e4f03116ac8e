/*
 * Hosts the community screen: two tabs over a ViewPager, and both pages are AttentionFragment, one
 * with argument type 1 and one with type 2. The tab headers are kept as parallel lists of text
 * views and underline views, indexed the same way as the pages, and checkTab highlights one index.
 * Tapping a header only moves the pager, and the page listener then calls checkTab, so the headers
 * follow the pager whether the user taps or swipes. The top bar also opens the application list
 * and a popup menu.
 */
package com.calvadex.commonui.community

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.calvadex.commonui.R
import com.calvadex.commonui.dialog.MainMenuWindow
import com.calvadex.commonui.friend.ApplicationListActivity
import com.calvadex.commonui.friend.FriendsListActivity
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.utils.PublicUtils
import java.util.ArrayList

// 动态
class DynamicFragment : BaseFragment() {

    companion object{
        private const val TAG = "DynamicFragment"
    }

    /**
     * Pages in pager order: index 0 has type 1 and index 1 has type 2.
     */
    private val fragments = ArrayList<Fragment>()

    /**
     * Tab texts and lines share their indices with the pages. checkTab walks tabLineArray's range
     * and indexes tabTvArray with it, so both lists must stay the same size.
     */
    private val tabTvArray = ArrayList<TextView>()

    private val tabLineArray = ArrayList<View>()

    override fun setLayoutViewId() = R.layout.fragment_dynamic

    override fun initSubscribe() {
    }

    override fun initView() {
        PublicUtils.setStatusBarView(activity!!, requireView().findViewById(R.id.dynamic_status_bar_view))

        tabTvArray.add(requireView().findViewById(R.id.friend_tv))
        tabTvArray.add(requireView().findViewById(R.id.recommend_tv))

        tabLineArray.add(requireView().findViewById(R.id.friend_line))
        tabLineArray.add(requireView().findViewById(R.id.recommend_line))

        val attentionFragment = AttentionFragment().apply {
            arguments = Bundle().apply {
                putInt("type", 1)
            }
        }

        val recommendFragment = AttentionFragment().apply {
            arguments = Bundle().apply {
                putInt("type", 2)
            }
        }

        fragments.add(attentionFragment)
        fragments.add(recommendFragment)

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches RESUMED, and
        // the other page that has been created stays at STARTED.
        val viewpagerAdapter = object : FragmentPagerAdapter(childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {

                return fragments.size
            }
        }

        requireView().findViewById<ViewPager>(R.id.community_viewpager).adapter = viewpagerAdapter

        requireView().findViewById<ViewPager>(R.id.community_viewpager).currentItem = 0

        // The page listener is only added in initListener, so the first tab's highlight is set
        // here directly.
        checkTab(0)
    }

    override fun initData() {
    }

    override fun initListener() {

        requireView().findViewById<LinearLayout>(R.id.dynamic_msg_layout).setOnClickListener {
            ApplicationListActivity.start(requireContext())
        }

        requireView().findViewById<LinearLayout>(R.id.add_dynamic_layout).setOnClickListener {
            MainMenuWindow(requireContext(), requireView().findViewById(R.id.add_dynamic_img), object : MainMenuWindow.MenuClickListener {
                override fun onClick(position: Int) {
                    // Position 0 opens ReleaseDynamicActivity and position 1 opens the friends
                    // list. Any other position does nothing.
                    when(position){
                        0 -> {
                            ReleaseDynamicActivity.start(requireContext())
                        }
                        1 -> {
                            FriendsListActivity.start(requireContext())
                        }
                    }
                }
            })
        }

        requireView().findViewById<LinearLayout>(R.id.friend_layout).setOnClickListener {

            // Only the pager is moved here; the tab highlight then changes through onPageSelected.
            requireView().findViewById<ViewPager>(R.id.community_viewpager).currentItem = 0

        }

        requireView().findViewById<LinearLayout>(R.id.recommend_layout).setOnClickListener {

            requireView().findViewById<ViewPager>(R.id.community_viewpager).currentItem = 1

        }

        requireView().findViewById<ViewPager>(R.id.community_viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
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

    /**
     * For example, checkTab(1) colours recommend_tv with main_color and shows recommend_line. At
     * the same time friend_tv turns description_color and friend_line becomes INVISIBLE, which
     * keeps its space so the header layout does not shift.
     */
    private fun checkTab(position: Int){
        for (i in 0 until tabLineArray.size){
            if (i == position){
                tabTvArray[i].setTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
                tabLineArray[i].visibility = View.VISIBLE
            } else {
                tabTvArray[i].setTextColor(ContextCompat.getColor(requireContext(), R.color.description_color))
                tabLineArray[i].visibility = View.INVISIBLE
            }
        }
    }
}
