/*
 * Shows the friend applications returned by getFriendsApplicationList in a swipe-to-refresh list.
 * The list is loaded from initData, and it reloads the same way on a pull-down or on a CommonEvent
 * of type 27. Each row's look-over button opens ReviewDetailsActivity for that application. The
 * refresh spinner is switched on before loading and switched off whenever any result arrives.
 */
package com.calvadex.commonui.friend

import android.content.Context
import android.content.Intent
import android.view.View

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.friend.viewmodel.FriendViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.utils.Kit
import kotlinx.android.synthetic.main.activity_application_list.*

import org.greenrobot.eventbus.Subscribe

/**
 * 申请列表
 */
class ApplicationListActivity : BaseActivity() {

    private lateinit var adapter: ApplicationListAdapter
    private val friendViewModel: FriendViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(FriendViewModel::class.java)
    }

    override fun setLayoutViewId() = R.layout.activity_application_list

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.application_list)
        application_list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter = ApplicationListAdapter()
        application_list.adapter = adapter
        // The spinner shows during the first load, and only the result observer turns it off.
        application_list_swipe.isRefreshing = true
    }

    override fun initData() {
        friendViewModel.getFriendsApplicationList()
    }

    override fun initListener() {
        application_list_swipe.setOnRefreshListener {
            // Pull-to-refresh reuses initData, so it sends exactly the same request as the first
            // load.
            initData()
        }

        // The child view id has to be registered here, or the child click listener below never
        // fires for it.
        adapter.addChildClickViewIds(R.id.application_look_over)
        adapter.setOnItemChildClickListener { _, view, position ->
            val info = adapter.getItem(position)
            when (view.id) {
                R.id.application_look_over -> {
                    ReviewDetailsActivity.start(this, info)
                }
            }
        }
    }

    override fun initSubscribe() {
        friendViewModel.getFriendsApplicationListResult.observe(this, { it ->
            it?.let {
                // Cleared before checking the outcome, so the spinner stops on both errors and
                // successes.
                application_list_swipe.isRefreshing = false
                it.error?.let { tips ->
                    Kit.showErrorToast(tips)
                }
                it.success?.let {
                    // setList replaces all current rows with the new result.
                    adapter.setList(it)
                }
            }
        })
    }

    @Subscribe
    fun refreshData(event: CommonEvent) {
        // Only events whose type is 27 reload the list; any other type is ignored.
        if (event.type == 27) {
            initData()
        }
    }

    companion object {
        private const val TAG = "ApplicationListActivity"
        fun start(context: Context) {
            val intent = Intent(context, ApplicationListActivity::class.java)
            context.startActivity(intent)
        }
    }
}
