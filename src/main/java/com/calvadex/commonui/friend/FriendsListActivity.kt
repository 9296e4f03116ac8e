/*
 * Shows the user's friends under a search header, with add, delete and profile actions backed by
 * FriendViewModel. getFriendsList fills `list`, the full unfiltered set. Search text goes to
 * localSearch, and its result is shown without changing `list`; clearing the text shows `list`
 * again. Deleting a friend, or receiving a CommonEvent of type 27, reloads the whole list from the
 * view model. The menu button passes the uids of the current `list` to AddFriendActivity.
 */
package com.calvadex.commonui.friend

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.friend.viewmodel.FriendViewModel
import com.calvadex.commonui.network.bean.FriendsBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.utils.Kit
import kotlinx.android.synthetic.main.activity_friends_list.*
import org.greenrobot.eventbus.Subscribe

class FriendsListActivity:BaseActivity() {
    internal val friendViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(FriendViewModel::class.java)
    }
    private lateinit var adapter: FriendsListAdapter
    /**
     * Holds the rows of the last successful load. Search results never replace it, so clearing the
     * search can restore the full list without a reload.
     */
    private var list = ArrayList<FriendsBean>()
    private lateinit var searchEt:EditText
    private var ids = ArrayList<String>()

    override fun setLayoutViewId() = R.layout.activity_friends_list

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.friends_list)
        baseMenuView.visibility = View.VISIBLE
        menuImg.setImageResource(R.drawable.add_white)

        friends_list.layoutManager = LinearLayoutManager(this)
        adapter = FriendsListAdapter()
        friends_list.adapter = adapter
        val headerView = layoutInflater.inflate(R.layout.friends_header_view,null)
        searchEt = headerView.findViewById(R.id.friend_header_search_et)
        headerView.findViewById<LinearLayout>(R.id.friend_header_friend_requests_layout)
            .setOnClickListener {
                //申请好友列表
                ApplicationListActivity.start(this)
            }
        // The header holds the search box and the friend-requests entry, so both scroll together
        // with the friend rows.
        adapter.addHeaderView(headerView)
        friends_list_swipe.isRefreshing = true
    }

    override fun initData() {
        friendViewModel.getFriendsList()
    }

    override fun initListener() {
        baseMenuView.setOnClickListener {
            // ids is cleared first, so repeated menu taps do not pile up duplicate uids.
            ids.clear()
            list.forEach {
                ids.add(it.uid)
            }
            AddFriendActivity.start(this,ids)

        }
        friends_list_swipe.setOnRefreshListener {
            initData()
        }

        adapter.setOnItemClickListener { _, _, position ->
            val friendsBean:FriendsBean = adapter.getItem(position)
            FriendsProfileActivity.start(this,friendsBean.userVo,1)
        }
        adapter.setOnItemLongClickListener { _, _, position ->
            val bean = adapter.getItem(position)
            val promptDialog = PromptDialog(this)
            promptDialog.setTitle(getString(R.string.hint))
            promptDialog.setContent(getString(R.string.delete_friend_hint))
            promptDialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener{
                override fun onConfirm() {
                    //删除好友
                    friendViewModel.deleteFriends(bean.id)
                }

                override fun onCancel() {

                }
            })
            promptDialog.show()
            // Returning true consumes the long press.
            return@setOnItemLongClickListener true
        }
        searchEt.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                val word = s?.toString()
                // Example: typing "a" runs localSearch over `list`, and erasing back to empty
                // shows `list` again with no new request.
                if (!TextUtils.isEmpty(word)) {
                    friendViewModel.localSearch(word!!, list)
                } else {
                    adapter.setList(list)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    override fun initSubscribe() {
        friendViewModel.getFriendsListResult.observe(this, Observer {
            it?.let {
                friends_list_swipe.isRefreshing = false
                it.error?.let {
                    Kit.showErrorToast(it)
                }
                it.success?.let {
                    // The only place `list` is replaced, so the search base and the uids sent to
                    // AddFriendActivity follow the latest successful load.
                    list = it
                    adapter.setList(list)
                }
            }
        })

        friendViewModel.deleteFriendsResult.observe(this, Observer {
            it?.let {
                it.error?.let {
                    Kit.showErrorToast(it)
                }
                it.success?.let {
                    Kit.showSuccessToast(R.string.successfully_deleted)
                    // A reload after deleting drops the removed friend from both `list` and the
                    // adapter.
                    initData()
                }
            }
        })

        friendViewModel.localSearchFriendsListResult.observe(this, Observer {
            it?.let {
                it.error?.let {
                    Kit.showErrorToast(it)
                }
                it.success?.let {
                    // Filtered rows replace what the adapter shows but leave `list` untouched.
                    adapter.setList(it)
                }
            }
        })
    }

    @Subscribe
    fun refreshData(event: CommonEvent){
        // Only events of type 27 trigger a reload. Every other CommonEvent type is ignored.
        if (event.type == 27){
            initData()
        }
    }

    companion object{
        private const val TAG = "FriendsListActivity"
        fun start(context: Context){
            context.startActivity(Intent(context,FriendsListActivity::class.java))
        }
    }

}
