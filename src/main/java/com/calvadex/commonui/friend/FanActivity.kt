/*
 * Shows one list of users, titled as fans when the "type" extra is 1 and as followed users
 * otherwise, and loads it through the friend view model. start puts the type in the intent; init
 * reads it before initView picks the title and initData passes it as a string to getFanList. Each
 * result from getFanListResult stops the refresh spinner, then shows an error toast or replaces
 * the adapter's rows.
 */
package com.calvadex.commonui.friend

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.calvadex.commonui.R
import com.calvadex.commonui.community.HomepageActivity
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.friend.viewmodel.FriendViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.utils.Kit
import kotlinx.android.synthetic.main.activity_fan.*

/**
 *
 * 粉丝列表，关注列表
 */
class FanActivity : BaseActivity() {

    private val friendViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(FriendViewModel::class.java)
    }
    private var type = 0
    private lateinit var adapter:FanListAdapter

    override fun setLayoutViewId() = R.layout.activity_fan

    override fun init() {
        // A missing extra gives 0, so the screen falls back to the attention title and requests
        // list type "0".
        type  = intent.getIntExtra("type",0)
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text =if (type==1) getString(R.string.fan) else getString(R.string.attention)

        fan_list.layoutManager = LinearLayoutManager(this)
        adapter = FanListAdapter()
        fan_list.adapter = adapter
        // The spinner shows during the first load; the observer in initSubscribe turns it off on
        // any result, success or error.
        fan_swipe.isRefreshing = true
    }

    override fun initData() {
        friendViewModel.getFanList(type.toString())
    }

    override fun initListener() {
        fan_swipe.setOnRefreshListener {
            initData()
        }
        adapter.addChildClickViewIds(R.id.look_over_btn)
        adapter.setOnItemChildClickListener { _, view, position ->
            val item = adapter.getItem(position)
            if (view.id== R.id.look_over_btn){
                // A null user id is passed on as an empty string.
                HomepageActivity.start(this, item.id?:"","")
            }
        }
    }

    override fun initSubscribe() {
        friendViewModel.getFanListResult.observe(this, Observer {
            it?.let {
                fan_swipe.isRefreshing =  false

                it.error?.let {er->
                    Kit.showErrorToast(er)
                }
                it.success?.let {suc->
                    adapter.setList(suc)
                }
            }
        })
    }

    companion object{
        private const val TAG = "FanActivity"
        fun start(context: Context,type:Int){
            val intent = Intent(context,FanActivity::class.java)
            intent.putExtra("type",type)
            context.startActivity(intent)
        }
    }

}
