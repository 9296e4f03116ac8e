/*
 * Shows a paged, pull-to-refresh list of posts: the plain post list when the "type" argument is 0,
 * the friends' post list when it is 1. Refresh and load-more both reset or advance pageNo and call
 * initData, and the getDynamicResult observer appends each page to the shared list before pushing
 * it to the adapter. Follow, like and delete taps record the row in currentPosition and call the
 * view model. On success, each result observer posts a type-25 CommonEvent carrying a
 * ModifyDynamic instead of editing the row. refreshData handles that event, plus any other type-25
 * event on the bus, by patching the matching row or reloading everything.
 */
package com.calvadex.commonui.community

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calvadex.commonui.R
import com.calvadex.commonui.community.viewmodel.CommunityViewModel
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.MainActivity
import com.calvadex.commonui.network.bean.CommentBean
import com.calvadex.commonui.network.bean.ModifyComment
import com.calvadex.commonui.network.bean.RecommendBean
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.ModifyDynamic
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.SpUtils
import org.greenrobot.eventbus.Subscribe

/**
 * 关注、好友、动态
 */
class AttentionFragment: BaseFragment() {

    companion object {
        private const val TAG = "AttentionFragment"
    }

    /**
     * Built lazily on first use and relies on context!!, so it must first be touched while the
     * fragment is attached, as initData and initSubscribe do.
     */
    private val communityViewModel: CommunityViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(context!!)
        )[CommunityViewModel::class.java]
    }

    private lateinit var adapter: AttentionAdapter //关注列表
    /**
     * All pages loaded so far; each successful page is appended here and the whole list is handed
     * back to the adapter with setList.
     */
    private val list = arrayListOf<RecommendBean>()
    /**
     * Lets the result observer tell a failed load-more, which must undo pageNo, from a failed
     * refresh.
     */
    private var isLoadMore = false
    /**
     * Row index captured at tap time; the follow, like and delete observers read adapter.data at
     * this index when their response arrives.
     */
    private var currentPosition = 0
    private var pageNo = 0
    private var type = 0 //0：动态，1：好友

    override fun setLayoutViewId(): Int {
        return R.layout.fragment_attention
    }

    override fun initView() {
        // With no arguments or no "type" key this falls back to 0, the plain post list.
        type = arguments?.getInt("type", 0) ?: 0

        // Registration is what lets refreshData receive CommonEvent posts; it is undone in
        // onDestroy.
        BusUtils.register(this)

        requireView().findViewById<RecyclerView>(R.id.attention_list).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = AttentionAdapter(activity as MainActivity)
        requireView().findViewById<RecyclerView>(R.id.attention_list).adapter = adapter

        // The spinner stays on until the first getDynamicResult arrives, whether it is a success
        // or an error.
        requireView().findViewById<SwipeRefreshLayout>(R.id.attention_swipe).isRefreshing = true
    }

    override fun initData() {
        if (type == 1) {
            communityViewModel.getFriendsDynamic("1", pageNo)
        } else {
            communityViewModel.getDynamic("1", pageNo)
        }
    }

    override fun initListener() {
        //下拉刷新
        requireView().findViewById<SwipeRefreshLayout>(R.id.attention_swipe).setOnRefreshListener {
            // Refresh restarts from page 0 with an emptied list, so the next result replaces
            // rather than extends the rows.
            isLoadMore = false
            pageNo = 0
            list.clear()
            initData()
        }
        //上拉加载更多
        adapter.loadMoreModule.setOnLoadMoreListener {
            isLoadMore = true
            // The page is advanced before the request; on error the observer decrements it. For
            // example, if page 2 fails, pageNo goes back to 1, so the next load-more asks for page
            // 2 again.
            pageNo++
            initData()
        }

        adapter.addChildClickViewIds(R.id.avatar_img, R.id.attention_btn, R.id.delete_tv,
            R.id.comment_img, R.id.praise_img)
        adapter.setOnItemChildClickListener { _, view, position ->
            currentPosition = position
            val item = adapter.getItem(position)
            when (view.id) {
                R.id.avatar_img -> {
                    //头像跳转
                    HomepageActivity.start(context!!, item.uid ?: "", item.id ?: "")

                }
                R.id.attention_btn -> {
                    // Sends "0" when the row is already followed (isFollow 1) and "1" for any
                    // other value.
                    communityViewModel.attention(item.uid, if (item.isFollow != 1) "1" else "0")
                }
                R.id.delete_tv -> {
                    //删除动态
                    PromptDialog(context).run {
                        setTitle(getString(R.string.hint))
                        setContent(getString(R.string.delete_dynamic_des))
                        isShowCancel(true)
                        setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                            override fun onConfirm() {
                                // The delete request is sent only after the user confirms;
                                // cancelling does nothing.
                                communityViewModel.deleteDynamic(item.id ?: "")
                            }

                            override fun onCancel() {}
                        })
                        show()
                    }
                }
                R.id.comment_img -> {
                    //跳转到动态详情
                    DynamicDetailsActivity.start(context!!, item)
                }
                R.id.praise_img -> {
                    //点赞
                    communityViewModel.like(item.id ?: "", if (item.praiseStatus != 1) "1" else "0")
                }
            }
        }
    }

    override fun initSubscribe() {
        /** 获取数据 */
        communityViewModel.getDynamicResult.observe(this) {
            it?.apply {
                requireView().findViewById<SwipeRefreshLayout>(R.id.attention_swipe).isRefreshing = false
                error?.apply {
                    if (isLoadMore) {
                        pageNo--
                        adapter.loadMoreModule.loadMoreComplete()
                    } else {
                        // After a failed refresh the list was already cleared, so this shows
                        // whatever the list now holds.
                        adapter.setList(list)
                    }
                    Kit.showErrorToast(this)
                }
                success?.apply {
                    // A non-empty page is appended and the full accumulated list is re-set on the
                    // adapter.
                    if (isNotEmpty()) {
                        list.addAll(this)
                        adapter.loadMoreModule.loadMoreComplete()
                        adapter.setList(list)
                    } else {
                        // An empty first page shows the empty list; an empty later page ends
                        // load-more with loadMoreEnd(false).
                        if (list.isEmpty()) {
                            adapter.setList(list)
                        } else {
                            adapter.loadMoreModule.loadMoreEnd(false)
                        }
                    }
                }
            }
        }

        /** 关注 */
        communityViewModel.attentionResult.observe(this) {
            it?.apply {
                error?.apply {
                    Kit.showErrorToast(this)
                }
                success?.apply {
                    // Status 1 in the posted ModifyDynamic makes refreshData flip isFollow on the
                    // row with this id.
                    BusUtils.post(CommonEvent(25,
                        ModifyDynamic(adapter.data[currentPosition].id, 1, null)))
                }
            }
        }
        /** 点赞 */
        communityViewModel.likeResult.observe(this) {
            it?.apply {
                error?.apply {
                    Kit.showErrorToast(this)
                }
                success?.apply {
                    BusUtils.post(CommonEvent(25,
                        ModifyDynamic(adapter.data[currentPosition].id, 2, null)))
                }
            }
        }
        /** 删除动态 */
        communityViewModel.deleteDynamicResult.observe(this) {
            it?.apply {
                error?.apply {
                    Kit.showErrorToast(this)
                }
                success?.apply {
                    BusUtils.post(CommonEvent(25,
                        ModifyDynamic(adapter.data[currentPosition].id, 3, null)))
                }
            }
        }
    }

    /**
     * 刷新数据
     */
    @Subscribe
    fun refreshData(event: CommonEvent) {
        // Only type 25 concerns this list; all other CommonEvents are ignored.
        if (event.type != 25) {
            return
        }

        // An event without a payload triggers a full reload from page 0, the same steps as
        // pull-to-refresh.
        if (null == event.`object`) {
            isLoadMore = false
            pageNo = 0
            list.clear()
            initData()
            return
        }

        event.`object`?.let {
            val modifyDynamic = it as ModifyDynamic
            val dynamicId = modifyDynamic.dynamicId
            val status = modifyDynamic.status
            var currentItemPosition = -1
            // Finds the first row whose id matches; if no row matches, the event is dropped.
            for (index in 0 until adapter.data.size) {
                if (dynamicId == adapter.data[index].id) {
                    currentItemPosition = index
                    break
                }
            }
            if (currentItemPosition == -1) {
                return
            }
            when (status) {
                1 -> {
                    //关注
                    val item = adapter.data[currentItemPosition]
                    // Flips the local value rather than reading a server reply: 0 becomes 1 and
                    // any other value becomes 0.
                    item.isFollow = if (item.isFollow == 0) 1 else 0
                    adapter.notifyItemChanged(currentItemPosition)
                }
                2 -> {
                    //点赞
                    val item = adapter.data[currentItemPosition]
                    item.praiseStatus = if (item.praiseStatus == 0) 1 else 0
                    //当前用户昵称加逗号，作为点赞昵称列表的末尾项
                    val nickname = (SpUtils.getStringSp("sp_nickname") ?: "") + ","
                    if (item.praiseStatus == 0) {
                        item.praise = item.praise - 1
                        // Unliking cuts the last nickname.length characters off the end. For
                        // example, "Bob,Ann," minus "Ann," (4 chars) leaves "Bob,".
                        item.praiseNickname = item.praiseNickname.substring(0, item.praiseNickname.length - nickname.length)
                    } else {
                        item.praise = item.praise + 1
                        item.praiseNickname += nickname
                    }
                    adapter.notifyItemChanged(currentItemPosition)
                }
                3 -> {
                    //删除动态
                    list.remove(adapter.data.removeAt(currentItemPosition))
                    adapter.notifyDataSetChanged()
                }
                4 -> {
                    //评论
                    val item = adapter.data[currentItemPosition]
                    // Statuses 4 and 5 both put the payload's commentBean at the top of the row's
                    // comments; commentBean must be non-null.
                    val comment = (modifyDynamic.`object` as ModifyComment).commentBean
                    item.commentList.add(0, comment!!)
                    adapter.notifyItemChanged(currentItemPosition)
                }
                5 -> {
                    val item = adapter.data[currentItemPosition]
                    val commentBean = (modifyDynamic.`object` as ModifyComment).commentBean
                    item.commentList.add(0, commentBean!!)
                    adapter.notifyItemChanged(currentItemPosition)
                }
                6 -> {
                    //删除
                    val item = adapter.data[currentItemPosition]
                    // The payload for status 6 is the list of comment ids to remove from this row.
                    @Suppress("UNCHECKED_CAST") val idList = modifyDynamic.`object` as ArrayList<String>
                    // Loops over a copy so that removing from item.commentList does not change the
                    // collection being iterated, which would fail.
                    ArrayList<CommentBean>().run {
                        addAll(item.commentList)
                        forEach { comment ->
                            if (idList.contains(comment.id)) {
                                item.commentList.remove(comment)
                            }
                        }
                        clear()
                    }
                    adapter.notifyItemChanged(currentItemPosition)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops bus delivery once the fragment is destroyed, so refreshData no longer runs against
        // a dead view.
        BusUtils.unregister(this)
    }
}
