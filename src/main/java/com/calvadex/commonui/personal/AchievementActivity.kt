/*
 * Shows the user's achievements in a three-column grid loaded through PersonalViewModel. initData
 * clears the cached list and requests a new one. The observer set in initSubscribe turns off the
 * refresh spinner, then either shows an error toast or stores the new list and hands it to the
 * adapter. Pull-to-refresh repeats initData, a cell tap opens AchievementDialog for that item, and
 * the menu text passes the cached list to AchievementTrackActivity.
 */
package com.calvadex.commonui.personal

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.AchievementDialog
import com.calvadex.commonui.network.bean.AchievementBean
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils

class AchievementActivity : BaseActivity() {

    companion object {
        private const val TAG = "AchievementActivity"
        fun start(context: Context) {
            val intent = Intent(context, AchievementActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Created on first use and scoped to this activity's ViewModelStore, so the same instance and
     * its LiveData survive configuration changes.
     */
    private val personalViewModel: PersonalViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)
        ).get(PersonalViewModel::class.java)
    }

    private lateinit var adapter: AchievementAdapter
    /**
     * Holds the last successfully loaded list. It is replaced by reference on each success and
     * emptied at the start of every reload, so the track screen gets whatever it holds at tap
     * time.
     */
    private var list: ArrayList<AchievementBean> = arrayListOf()

    override fun setLayoutViewId(): Int {
        return R.layout.activity_achievement
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)

        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.achievement)


        findViewById<RecyclerView>(R.id.achievement_list).layoutManager =
            GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
        adapter = AchievementAdapter()
        findViewById<RecyclerView>(R.id.achievement_list).adapter = adapter

        // The spinner is switched on before the first request; only a non-null result reaching the
        // observer turns it off.
        findViewById<SwipeRefreshLayout>(R.id.achievement_swipe).isRefreshing = true


    }

    override fun initData() {
        list.clear()
        personalViewModel.getAchievementList()
    }

    override fun initListener() {
        menuTv.setOnClickListener {
            AchievementTrackActivity.start(this, list)
        }
        findViewById<SwipeRefreshLayout>(R.id.achievement_swipe).setOnRefreshListener {
            initData()
        }

        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            val achievementDialog = AchievementDialog(this)
            achievementDialog.setData(item)
            achievementDialog.show()
        }
    }

    override fun initSubscribe() {
        personalViewModel.getAchievementListResult.observe(this, Observer {
            // A null emission is skipped entirely, leaving the spinner running. Error and success
            // are checked independently, so a result carrying both shows the toast and also
            // updates the list.
            it?.run {
                findViewById<SwipeRefreshLayout>(R.id.achievement_swipe).isRefreshing = false
                error?.run {
                    Kit.showErrorToast(this)
                }
                success?.run {
                    list = this
                    adapter.setList(this)
                }
            }
        })
    }
}
