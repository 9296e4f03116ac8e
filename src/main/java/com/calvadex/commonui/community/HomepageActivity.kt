/*
 * Shows one user's profile page: a header with avatar, nickname, top speed, mileage and a follow
 * button, above a paged list of that user's posts. initData asks the ViewModel for page pageNo,
 * and the observers in initSubscribe append each result to list and hand it to the adapter. A tap
 * on an item's child view stores its index in currentPosition before calling like or delete, and
 * those result observers read the same index afterwards. Changes are broadcast as CommonEvent type
 * 25, and refreshData handles that same type to patch a post's comments or reload everything.
 */
package com.calvadex.commonui.community

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.calvadex.commonui.R
import com.calvadex.commonui.community.viewmodel.CommunityViewModel
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.network.bean.CommentBean
import com.calvadex.commonui.network.bean.DynamicDetailsBean
import com.calvadex.commonui.network.bean.ModifyComment
import com.calvadex.commonui.network.bean.RecommendBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.ModifyDynamic
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import org.greenrobot.eventbus.Subscribe

class HomepageActivity : BaseActivity() {

    /**
     * Created on first use, which is initSubscribe or initData, through a ViewModelFactory bound
     * to this activity.
     */
    private val communityViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(CommunityViewModel::class.java)
    }

    private var layoutManager: LinearLayoutManager ? = null
    internal lateinit var adapter: AttentionAdapter
    /**
     * Zero-based page number sent with each request. It goes up on load-more, back down if that
     * page fails, and resets to 0 on refresh.
     */
    private var pageNo = 0
    /**
     * Tells the result observer whether a failure belongs to an appended page (undo the page step)
     * or to a first load (show the current list).
     */
    private var isLoadMore = false
    /**
     * Every post loaded so far, across pages. The whole list is passed to adapter.setList after
     * each page, and it is cleared before any reload.
     */
    private val list = ArrayList<RecommendBean>()
    private var userId = ""
    /**
     * Post id passed in by the caller. It is used only in the event posted after a follow change
     * succeeds.
     */
    private var skipDynamicId = ""
    private var avatarImg: ImageView? = null
    private var usernameTv: TextView? = null
    private var introductionTv: TextView? = null
    private var maxSpeedTv: TextView? = null
    private var totalMileageTv: TextView? = null
    private var maxSpeedUnit: TextView? = null
    private var totalMileageUnit: TextView? = null
    /**
     * Pixels the header has scrolled above the list's top edge, recomputed on each scroll change
     * while the header is first visible.
     */
    private var mDistanceY = 0
    private var dynamicTv: TextView? = null
    private var friendTv: TextView? = null
    private var attentionBtn: TextView? = null
    /**
     * "1" means followed and anything else means not followed. It is set from header data and
     * flipped only after a successful follow call.
     */
    private var isFollow = "0"
    private var friendLayout: LinearLayout ? = null
    /**
     * Data index, not adapter position, of the last clicked item. The like and delete observers
     * read it when their results arrive.
     */
    internal var currentPosition = 0

    override fun setLayoutViewId(): Int {
        return R.layout.activity_homepage
    }

    override fun init() {
        // Missing extras become empty strings, so userId is never null when passed to the
        // ViewModel.
        userId = intent.getStringExtra("userId") ?: ""
        skipDynamicId = intent.getStringExtra("dynamicId") ?: ""
    }

    override fun initView() {
        PublicUtils.setStatusBarView(this, findViewById(R.id.homepage_status_bar_view))
        layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.homepage_list).layoutManager = layoutManager
        adapter = AttentionAdapter(this)
        findViewById<RecyclerView>(R.id.homepage_list).adapter = adapter
        initHeaderView()
        // Starts the spinner for the first request. The personal-dynamic observer turns it off on
        // any result.
        findViewById<SwipeRefreshLayout>(R.id.homepage_swipe).isRefreshing = true
    }

    private fun initHeaderView() {
        // The header is added to the adapter, so every post's adapter position is its data index
        // plus one; the notifyItemChanged calls below add 1 for that reason.
        val headerView = layoutInflater.inflate(R.layout.homepage_header_layout, null)
        avatarImg = headerView.findViewById(R.id.avatar_img)
        attentionBtn = headerView.findViewById(R.id.attention_btn)
        usernameTv = headerView.findViewById(R.id.username_tv)
        introductionTv = headerView.findViewById(R.id.introduction_tv)
        maxSpeedTv = headerView.findViewById(R.id.max_speed_tv)
        maxSpeedUnit = headerView.findViewById(R.id.max_speed_unit)
        totalMileageTv = headerView.findViewById(R.id.total_mileage_tv)
        totalMileageUnit = headerView.findViewById(R.id.total_mileage_unit)
        dynamicTv = headerView.findViewById(R.id.dynamic_tv)
        friendTv = headerView.findViewById(R.id.friend_tv)
        friendLayout = headerView.findViewById(R.id.friend_layout)
        PublicUtils.setFont(this, maxSpeedTv, "Number")
        PublicUtils.setFont(this, totalMileageTv, "Number")
        adapter.addHeaderView(headerView)
    }

    override fun initData() {
        // Result arrives asynchronously through getPersonalDynamicResult, not as a return value.
        communityViewModel.getPersonalDynamic(userId, pageNo)
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener {
            finish()
        }

        // Paging state and the local list are reset before re-requesting, so the first page is not
        // appended to stale posts.
        findViewById<SwipeRefreshLayout>(R.id.homepage_swipe).setOnRefreshListener {
            isLoadMore = false
            pageNo = 0
            list.clear()
            initData()
        }

        // Fade in the title bar as the header scrolls out of view
        findViewById<RecyclerView>(R.id.homepage_list).viewTreeObserver.addOnScrollChangedListener {
            // Alpha is derived only while the header is the first visible row. Example: with a
            // fade range of 500 px and a header scrolled up 250 px, alpha is 250/500 = 0.5; beyond
            // the range both views are opaque.
            if (layoutManager != null && layoutManager!!.findFirstVisibleItemPosition() == 0) {
                val firstView = findViewById<RecyclerView>(R.id.homepage_list).getChildAt(0)
                mDistanceY = -firstView.top
                // Fade range is 205dp converted to pixels, minus the status bar height.
                val imageHeight = PublicUtils.dip2px(this, 205F) - PublicUtils.getStatusBarHeight(this)
                if (mDistanceY <= imageHeight) {
                    val alpha = mDistanceY / imageHeight.toFloat()
                    findViewById<View>(R.id.homepage_status_bar_view).alpha = alpha
                    findViewById<View>(R.id.title_bg).alpha = alpha
                } else {
                    findViewById<View>(R.id.homepage_status_bar_view).alpha = 1F
                    findViewById<View>(R.id.title_bg).alpha = 1F
                }
            } else {
                // Once the header is off screen, the alpha check stops the views from being
                // rewritten on every scroll event.
                if (findViewById<View>(R.id.title_bg).alpha != 1F) {
                    findViewById<View>(R.id.homepage_status_bar_view).alpha = 1F
                    findViewById<View>(R.id.title_bg).alpha = 1F
                }
            }
        }

        // The page number is advanced before the request. The error branch in the result observer
        // undoes it so a retry asks for the same page.
        adapter.loadMoreModule.setOnLoadMoreListener {
            isLoadMore = true
            pageNo++
            initData()
        }

        attentionBtn?.setOnClickListener {
            // Requests the opposite of the current state. The button text changes only when
            // attentionResult reports success.
            communityViewModel.attention(userId, if (isFollow == "1") "0" else "1")
        }

        // Only these three child views trigger the item child click listener below.
        adapter.addChildClickViewIds(R.id.delete_tv, R.id.comment_img, R.id.praise_img)

        // position is used both with getItem and as a data index, which matches the +1 header
        // offset applied when notifying.
        adapter.setOnItemChildClickListener { _, view, position ->
            currentPosition = position
            val bean = adapter.getItem(position)
            when (view.id) {
                R.id.delete_tv -> {
                    // Deletion is requested only from onConfirm; cancelling leaves the list
                    // untouched.
                    val dialog = PromptDialog(this)
                    dialog.setTitle(getString(R.string.hint))
                    dialog.setContent(getString(R.string.delete_dynamic_des))
                    dialog.isShowCancel(true)
                    dialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                        override fun onConfirm() {
                            communityViewModel.deleteDynamic(bean.id ?: "")
                        }

                        override fun onCancel() {}
                    })
                    dialog.show()
                }
                R.id.comment_img -> {
                    DynamicDetailsActivity.start(this, bean)
                }
                R.id.praise_img -> {
                    // Requests the opposite of praiseStatus. The local count and state flip only
                    // after likeResult succeeds.
                    communityViewModel.like(bean.id ?: "",
                        if (bean.praiseStatus == 1) "0" else "1")
                }
            }
        }
    }

    override fun initSubscribe() {
        // Null results are ignored. Any non-null result stops the refresh spinner, whether it
        // holds an error or data.
        communityViewModel.getPersonalDynamicResult.observe(this, Observer {
            if (it == null) { return@Observer }
            findViewById<SwipeRefreshLayout>(R.id.homepage_swipe).isRefreshing = false
            it.error?.let { error ->
                if (isLoadMore) {
                    pageNo--
                    adapter.loadMoreModule.loadMoreComplete()
                } else {
                    adapter.setList(list)
                }
                Kit.showErrorToast(error)
            }
            it.success?.let { success ->
                if (success.clubDynamicList.isNotEmpty()) {
                    list.addAll(success.clubDynamicList)
                    adapter.loadMoreModule.loadMoreComplete()
                    for (item in list) {
                        item.isShowAttention = false
                    }
                    adapter.setList(list)
                } else {
                    // An empty page shows the empty list if nothing has loaded yet. Otherwise it
                    // ends paging through loadMoreEnd(false).
                    if (list.isEmpty()) {
                        adapter.setList(list)
                    } else {
                        adapter.loadMoreModule.loadMoreEnd(false)
                    }
                }
                // The header is rewritten after every successful page, including load-more pages.
                setHeaderData(success)
            }
        })

        communityViewModel.likeResult.observe(this, Observer {
            if (it == null) { return@Observer }
            it.error?.let { error ->
                Kit.showErrorToast(error)
            }
            it.success?.let {
                // Updates the liked post locally instead of reloading it: flips praiseStatus,
                // adjusts the count, and edits the nickname string.
                var bean = adapter.data[currentPosition]
                bean.praiseStatus =
                    if (bean.praiseStatus == 0) {
                        1
                    } else {
                        0
                    }
                // Example: with nickname "Bob", name is "Bob,". Liking turns "Ann," into
                // "Ann,Bob,". Unliking cuts name's length off the end, giving "Ann," again.
                var name = (SpUtils.getStringSp("sp_nickname") ?: "") + ","
                if (bean.praiseStatus == 0) {
                    bean.praise = bean.praise - 1
                    // Drop the own nickname appended when liking
                    val ss: String = bean.praiseNickname.substring(0, (bean.praiseNickname.length-name.length))
                    bean.praiseNickname = ss
                } else {
                    bean.praise = bean.praise + 1
                    bean.praiseNickname = bean.praiseNickname + name
                }
                // Adds 1 to the data index to skip the header row.
                adapter.notifyItemChanged(currentPosition + 1)
                // Status 2 carries the post id with no payload. refreshData has no branch for
                // status 2.
                BusUtils.post(CommonEvent(
                    25,
                    ModifyDynamic(adapter.data[currentPosition].id,
                        2, null)
                ))
            }
        })

        communityViewModel.deleteDynamicResult.observe(this, Observer {
            if (it == null) { return@Observer }
            it.error?.let { error ->
                Kit.showErrorToast(error)
            }
            it.success?.let {
                // The event is posted before removal, because its id is read from adapter.data at
                // currentPosition.
                BusUtils.post(CommonEvent(
                    25,
                    ModifyDynamic(adapter.data[currentPosition].id,
                        3, null)
                ))
                // removeAt returns the removed bean, and the same object is then removed from
                // list, keeping both collections in step.
                list.remove(adapter.data.removeAt(currentPosition))
                adapter.notifyDataSetChanged()
            }
        })

        communityViewModel.attentionResult.observe(this, Observer {
            if (it == null) { return@Observer }
            it.error?.let { error ->
                Kit.showErrorToast(error)
            }
            it.success?.let {
                isFollow = if (isFollow == "0") {
                    "1"
                } else {
                    "0"
                }
                setAttentionBtnStatus()
                // Posts status 1 for skipDynamicId when one was passed in. Otherwise the event
                // carries a null object, which refreshData treats as a full reload.
                BusUtils.post(CommonEvent(25,
                    if (!TextUtils.isEmpty(skipDynamicId))
                        ModifyDynamic(skipDynamicId, 1, null)
                    else null))
            }
        })
    }

    /**
     * Fills the header from the server's profile data and sets the follow button and friend area
     * by whether the profile is the signed-in user's own.
     */
    private fun setHeaderData(data: DynamicDetailsBean) {
        // An empty avatar loads the default drawable instead. avatarImg!! requires initHeaderView
        // to have run first.
        Glide.with(this)
                .load(if (!TextUtils.isEmpty(data.avatar))
                    data.avatar else R.drawable.default_head)
                .apply(RequestOptions().circleCrop()
                        .placeholder(R.drawable.default_head)
                        .error(R.drawable.default_head))
                .into(avatarImg!!)
        usernameTv?.text = data.nickname ?: ""
        if (isMi()) {
            // Each value treats null as "0", is parsed and rounded to two decimals, then converted
            // to miles. A null rounding result also falls back to "0".
            maxSpeedTv?.text = PublicUtils.kilometerToMile(PublicUtils.doubleRetainTwo(PublicUtils.toDouble(data.speed ?: "0")) ?: "0")
            totalMileageTv?.text = PublicUtils.kilometerToMile(PublicUtils.doubleRetainTwo(PublicUtils.toDouble(data.kilometre ?: "0")) ?: "0")
            maxSpeedUnit?.text = getString(R.string.mi_h)
            totalMileageUnit?.text = getString(R.string.mi)
        } else {
            maxSpeedTv?.text = PublicUtils.doubleRetainTwo(PublicUtils.toDouble(data.speed ?: "0"))
            totalMileageTv?.text = PublicUtils.doubleRetainTwo(PublicUtils.toDouble(data.kilometre ?: "0"))
            maxSpeedUnit?.text = getString(R.string.km_h)
            totalMileageUnit?.text = getString(R.string.km)
        }
        // Shows how many posts are currently loaded, not a server total. The count grows as pages
        // are appended.
        dynamicTv?.text = adapter.data.size.toString()
        isFollow = data.isFollow
        setAttentionBtnStatus()
        // On the signed-in user's own profile, the follow button is made INVISIBLE, so it keeps
        // its space, and the friend area is shown.
        if (userId == SpUtils.getStringSp("sp_uid")) {
            attentionBtn?.visibility = View.INVISIBLE
            friendLayout?.visibility = View.VISIBLE
        } else {
            attentionBtn?.visibility = View.VISIBLE
            friendLayout?.visibility = View.GONE
        }
    }

    private fun isMi(): Boolean {
        // The preference key combines the stored current device value with a suffix, so the mile
        // setting is read per device.
        val isMiKey = String.format("%s_is_it_mile",
                SpUtils.getStringNotSp("current_device"))
        return SpUtils.getBooleanNotSp(isMiKey)
    }

    private fun setAttentionBtnStatus() {
        attentionBtn?.text = if (isFollow == "1") {
            getString(R.string.followed)
        } else {
            getString(R.string.attention)
        }
    }

    /**
     * Handles only type 25 events. A non-null payload is a ModifyDynamic that targets one loaded
     * post by id; ids not in the list are ignored. A null payload reloads from page 0.
     */
    @Subscribe
    fun refreshData(event: CommonEvent) {
        if (event.type == 25) {
            if (event.`object` != null) {
                val bean = (event.`object`) as ModifyDynamic
                val dynamicId = bean.dynamicId
                val status = bean.status
                // This local shadows the currentPosition field, so a later like or delete still
                // uses the last clicked index.
                var currentPosition = -1
                for (i in adapter.data.indices) {
                    if (dynamicId == adapter.data[i].id) {
                        currentPosition = i
                        break
                    }
                }
                if (currentPosition == -1) {
                    return
                }
                when (status) {
                    4 -> {
                        // Statuses 4 and 5 both put the new comment first. The !! requires the
                        // payload's commentBean to be present.
                        adapter.data[currentPosition].commentList.add(0,
                            (bean.`object` as ModifyComment).commentBean!!
                        )
                        adapter.notifyItemChanged(currentPosition + 1)
                    }
                    5 -> {
                        adapter.data[currentPosition].commentList.add(0,
                            (bean.`object` as ModifyComment).commentBean!!
                        )
                        adapter.notifyItemChanged(currentPosition + 1)
                    }
                    6 -> {
                        // For status 6 the payload is a list of comment ids to remove.
                        val commentList = (bean.`object` as ArrayList<String>)
                        // Iterates over a copy so that removing from the post's own commentList
                        // does not disturb the loop.
                        val list = java.util.ArrayList<CommentBean>()
                        list.addAll(adapter.data[currentPosition].commentList)
                        for (item in list) {
                            if (commentList.contains(item.id)) {
                                adapter.data[currentPosition].commentList.remove(item)
                            }
                        }
                        list.clear()
                        adapter.notifyItemChanged(currentPosition + 1)
                    }
                }
            } else {
                isLoadMore = false
                pageNo = 0
                list.clear()
                initData()
            }
        }
    }

    companion object {
        private const val TAG = "HomepageActivity"

        /**
         * The extra names here must match those read in init.
         */
        fun start(context: Context, userId: String, dynamicId: String) {
            val intent = Intent(context, HomepageActivity::class.java)
            intent.putExtra("userId", userId)
            intent.putExtra("dynamicId", dynamicId)
            context.startActivity(intent)
        }
    }
}
