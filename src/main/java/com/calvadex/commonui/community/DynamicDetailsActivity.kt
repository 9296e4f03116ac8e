/*
 * Shows one community post passed in through the intent: a header with the author, text, address,
 * time and media, followed by a list of its comments and replies. The post's own commentList is
 * the local master copy: it is handed to CommunityViewModel, whose result replaces the adapter's
 * list, and every successful comment, reply or delete edits that list or the adapter's data and
 * then posts a CommonEvent of type 25. Click handlers store the reply target (parentId, replyUser,
 * replyNickname), the positions and the isReply and isDeleteCommon flags, and the observers in
 * initSubscribe read them when the server answers. initHeaderView must run before initListener,
 * because the follow and delete buttons only exist once the header is inflated. keyboardListener
 * switches the input between comment and reply mode as the keyboard opens and closes.
 */
package com.calvadex.commonui.community

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvadex.commonui.R
import com.calvadex.commonui.community.viewmodel.CommunityViewModel
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.DeleteWindow
import com.calvadex.commonui.dialog.ReplyWindow
import com.calvadex.commonui.network.bean.CommentBean
import com.calvadex.commonui.network.bean.DynamicImgBean
import com.calvadex.commonui.network.bean.ModifyComment
import com.calvadex.commonui.network.bean.RecommendBean
import com.calvadex.commonui.network.bean.ReplyClick
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.CameraResult
import com.calvadex.commonutils.network.bean.ModifyDynamic
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.OnCameraListener
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.wanglu.photoviewerlibrary.PhotoViewer

import kotlinx.android.synthetic.main.activity_dynamic_details.*

import org.greenrobot.eventbus.Subscribe

class DynamicDetailsActivity : BaseActivity() {

    companion object {
        private const val TAG = "DynamicDetailsActivity"
        private const val HANDLER_SCROLL = 0
        /**
         * Packs the post as a Serializable extra under "recommendBean"; init reads it back with
         * the same key, so both must change together.
         */
        fun start(context: Context, recommendBean: RecommendBean) {
            val intent = Intent(context, DynamicDetailsActivity::class.java)
            intent.putExtra("recommendBean", recommendBean)
            context.startActivity(intent)
        }
    }

    private lateinit var dynamicDetailsAdapter: DynamicDetailsAdapter

    /**
     * Both buttons live in the runtime-inflated header, so they stay null until initHeaderView
     * runs; before that, initListener's ?. calls attach nothing.
     */
    private var attentionBtn: TextView? = null
    private var deleteBtn: TextView? = null
    /**
     * Its commentList is the list that new comments are inserted into and deleted ones removed
     * from, and it is re-sent to the view model to rebuild the adapter.
     */
    var recommendBean: RecommendBean? = null
    /**
     * Created lazily on first access, once the activity exists; ViewModelProvider keeps one
     * instance per activity scope.
     */
    val communityViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this))[CommunityViewModel::class.java]
    }
    /**
     * Captured when send is pressed and read again by the comment and reply observers to fill the
     * local CommentBean, so it must stay unchanged until the result arrives.
     */
    private var commentContent = ""
    /**
     * Reply target: set from a tapped comment, a tapped reply or the ReplyWindow callback, sent
     * with the reply request and copied into the new CommentBean.
     */
    private var parentId = ""
    private var replyUser = ""
    private var replyNickname = ""
    /**
     * Kept as a string; "1" means followed, and the observer flips "0" and "1" locally after a
     * successful follow request.
     */
    private var isFollow = "0"
    /**
     * Index into the adapter's data, not the list row; the scroll handler adds 1 to it because the
     * header occupies row 0.
     */
    private var commentPosition = 0
    /**
     * Index within the replyList of the comment at commentPosition; only event type 26 sets it.
     */
    private var replyPosition = 0
    /**
     * true when the user deletes a top-level comment, false for a reply; it selects the branch in
     * the delete observer.
     */
    private var isDeleteCommon = false
    /**
     * Chooses reply over plain comment on send; popupKeyboard sets it and keyboardListener clears
     * it once the keyboard closes with an empty input.
     */
    private var isReply = false
    /**
     * Guards keyboardListener so the switch back to comment mode runs once per close.
     */
    private var isCommon = false
    /**
     * Set by popupKeyboard so that layout passes before the keyboard height appears do not undo
     * reply mode; cleared once the keyboard has nonzero height.
     */
    private var isReplyAgain = false

    override fun setLayoutViewId(): Int {
        return R.layout.activity_dynamic_details
    }

    override fun init() {
        // The nullable cast yields null when the extra is missing, and every later use of the bean
        // goes through ?. or run blocks.
        recommendBean = intent.getSerializableExtra("recommendBean") as RecommendBean?
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.details)
        dynamic_details_list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        dynamicDetailsAdapter = DynamicDetailsAdapter()
        dynamic_details_list.adapter = dynamicDetailsAdapter
        // The header is built before keyboardListener, and both rely on the adapter created just
        // above.
        initHeaderView()
        keyboardListener()
    }

    private fun initHeaderView() {
        val headerView =
            layoutInflater.inflate(R.layout.dynamic_details_header_view, null)
        val avatarImg = headerView.findViewById<ImageView>(R.id.avatar_img)
        val usernameTv = headerView.findViewById<TextView>(R.id.username_tv)
        attentionBtn = headerView.findViewById(R.id.attention_btn)
        val contentTv = headerView.findViewById<TextView>(R.id.dynamic_details_content_tv)
        val addressTv = headerView.findViewById<TextView>(R.id.dynamic_details_address_tv)
        val timeTv = headerView.findViewById<TextView>(R.id.dynamic_details_time_tv)
        deleteBtn = headerView.findViewById(R.id.dynamic_details_delete_tv)
        val likeNameTv = headerView.findViewById<TextView>(R.id.dynamic_details_like_name)
        // Runs only when userVo is present; an empty avatar uses the default drawable as the load
        // source, and placeholder and error show it too.
        recommendBean?.userVo?.run {
            val options = RequestOptions().circleCrop()
                .placeholder(R.drawable.default_head)
                .error(R.drawable.default_head)
            Glide.with(applicationContext)
                .load(if (!TextUtils.isEmpty(avatar)) avatar else R.drawable.default_head)
                .apply(options)
                .into(avatarImg)
            usernameTv.text = nickname ?: ""
        }
        recommendBean?.run {
            // The qualified this is needed because the bean has its own isFollow; the bean's value
            // is copied as a string into the activity field.
            this@DynamicDetailsActivity.isFollow = this.isFollow.toString()
            setAttentionBtnStatus()
            // Shown only when the bean allows it and the author's uid differs from the signed-in
            // uid in "sp_uid"; INVISIBLE keeps the header layout stable.
            attentionBtn?.visibility =
                if (this.isShowAttention && this.uid != SpUtils.getStringSp("sp_uid")) View.VISIBLE else View.INVISIBLE
            contentTv.text = content ?: ""
            addressTv.text = address ?: ""
            addressTv.visibility = if (TextUtils.isEmpty(address)) View.GONE else View.VISIBLE
            timeTv.text = PublicUtils.getDynamicTime(this@DynamicDetailsActivity, date)
            // The delete button appears only on the signed-in user's own posts.
            deleteBtn?.visibility =
                if (this.uid != SpUtils.getStringSp("sp_uid")) View.GONE else View.VISIBLE
            likeNameTv.text = praiseNickname ?: ""
        }
        val childRecycler = headerView.findViewById<RecyclerView>(R.id.dynamic_details_child_list)
        val videoLayout = headerView.findViewById<RelativeLayout>(R.id.dynamic_details_video_layout)
        val videoImg = headerView.findViewById<ImageView>(R.id.dynamic_details_video_img)
        // A null list and an empty list both hide the grid and the video box; otherwise only the
        // first item decides the mode: a path containing ".mp4" means video, anything else means a
        // 3-column image grid.
        recommendBean?.imageList?.run {
            if (isEmpty()) {
                childRecycler.visibility = View.GONE
                videoLayout.visibility = View.GONE
                return@run
            }
            if (this[0].path.contains(".mp4")) {
                childRecycler.visibility = View.GONE
                videoLayout.visibility = View.VISIBLE
                // The thumbnail is fetched asynchronously, and the click listener that opens
                // VideoPreviewActivity is installed only in success, so the box does nothing until
                // a frame is returned.
                PublicUtils.getNetVideoBitmap(this@DynamicDetailsActivity, this[0].path, object :
                    OnCameraListener {
                    override fun success(result: CameraResult) {
                        Glide.with(applicationContext).load(result.bitmap).into(videoImg)
                        videoLayout.setOnClickListener {
                            VideoPreviewActivity.start(
                                this@DynamicDetailsActivity,
                                recommendBean?.imageList!![0].path,
                                null,
                                result.bitmap
                            )
                        }
                    }

                })
            } else {
                childRecycler.visibility = View.VISIBLE
                videoLayout.visibility = View.GONE
                childRecycler.layoutManager =
                    GridLayoutManager(this@DynamicDetailsActivity, 3, GridLayoutManager.VERTICAL, false)
                // With nested scrolling off, the grid moves together with the outer comment list
                // instead of scrolling itself.
                childRecycler.isNestedScrollingEnabled = false
                val adapter = AttentionChildAdapter()
                childRecycler.adapter = adapter
                adapter.setList(recommendBean?.imageList)
                adapter.setOnItemClickListener { _, _, position ->
                    picturePreview(childRecycler, recommendBean?.imageList!!, position)
                }
            }
        } ?: run {
            childRecycler.visibility = View.GONE
            videoLayout.visibility = View.GONE
        }
        // As a header it becomes list row 0, which is why scroll targets use commentPosition + 1.
        dynamicDetailsAdapter.addHeaderView(headerView)
    }

    /**
     * Any isFollow other than "1", including an unexpected value, shows the attention label.
     */
    private fun setAttentionBtnStatus() {
        attentionBtn?.text =
            getString(
                if (isFollow == "1") R.string.followed
                else R.string.attention
            )
    }

    /**
     * Maps each DynamicImgBean to its path and opens the viewer on the tapped index, for example
     * position 2 of 5 images opens the third; Glide loads each page on demand.
     */
    private fun picturePreview(
        recyclerView: RecyclerView,
        imageList: ArrayList<DynamicImgBean>,
        position: Int
    ) {
        val list = ArrayList<String>()
        imageList.forEach { list.add(it.path) }
        PhotoViewer.setData(list)
            .setCurrentPage(position)
            .setIndicatorType("INDICATOR_TYPE_TEXT")
            .setImgContainer(recyclerView)
            .setShowImageViewInterface(object : PhotoViewer.ShowImageViewInterface {
                override fun show(iv: ImageView, url: String) {
                    Glide.with(iv.context).load(url).into(iv)
                }
            })
            .start(this@DynamicDetailsActivity)
    }

    override fun initData() {
        // Hands the whole commentList to the view model; the grouped result comes back through
        // getDetailsCRDataResult and replaces the adapter list. The comment and reply observers
        // call this again after inserting locally.
        communityViewModel.getDetailsCRData(recommendBean?.commentList!!)
    }

    override fun initListener() {
        // Requests the opposite of the current state ("1" sends "0"); the local state only changes
        // when attentionResult reports success.
        attentionBtn?.setOnClickListener {
            communityViewModel.attention(
                recommendBean?.uid ?: "",
                if (isFollow == "1") "0" else "1"
            )
        }
        // Deletion happens only after the user confirms in the prompt dialog; cancel does nothing.
        deleteBtn?.setOnClickListener {
            val dialog = PromptDialog(this@DynamicDetailsActivity)
            dialog.setTitle(getString(R.string.hint))
            dialog.setContent(getString(R.string.delete_dynamic_des))
            dialog.isShowCancel(true)
            dialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                override fun onConfirm() {
                    communityViewModel.deleteDynamic(recommendBean?.id ?: "")
                }

                override fun onCancel() {}
            })
            dialog.show()
        }
        // A tap on someone else's comment makes it the reply target. If a draft is typed and the
        // target changes, for example a draft to A and then a tap on B, a ReplyWindow asks first;
        // tapping A again keeps the draft. A tap on your own comment starts deletion instead.
        dynamicDetailsAdapter.setOnItemClickListener { _, _, position ->
            val commentBean = dynamicDetailsAdapter.getItem(position)
            commentPosition = position
            val content = dynamic_details_et.text.toString().trim()
            if (commentBean.createBy != SpUtils.getStringSp("sp_uid")) {
                if (!TextUtils.isEmpty(content) && replyUser != commentBean.createBy) {
                    showReply(commentBean.id, commentBean.createBy, commentBean.nickname)
                    return@setOnItemClickListener
                }
                parentId = commentBean.id
                replyUser = commentBean.createBy
                replyNickname = commentBean.nickname
                popupKeyboard(commentBean.nickname)
            } else {
                isDeleteCommon = true
                PublicUtils.hideSoftInput(this@DynamicDetailsActivity)
                deleteCommentOrReply(commentBean.id)
            }
        }
        dynamic_details_comment_btn.setOnClickListener {
            // Stored in the field so the result observer can build the local CommentBean from the
            // same text.
            commentContent = dynamic_details_et.text.toString().trim()
            if (TextUtils.isEmpty(commentContent)) {
                Kit.showErrorToast(R.string.please_enter_content)
            } else {
                PublicUtils.hideSoftInput(this@DynamicDetailsActivity)
                val dynamicId = recommendBean?.id ?: ""
                // isReply picks the request type; parentId and replyUser are whatever the last tap
                // or ReplyWindow stored.
                if (isReply) {
                    communityViewModel.reply(dynamicId, commentContent, parentId, replyUser)
                } else {
                    communityViewModel.comment(dynamicId, commentContent)
                }
            }
        }
    }

    /**
     * isReplyAgain is set before the keyboard opens so keyboardListener's first layout pass does
     * not reset reply mode; the scroll message is queued later than the keyboard request so it
     * scrolls after the list has resized.
     */
    private fun popupKeyboard(nickName: String) {
        isReplyAgain = true
        PublicUtils.showSoftInput(dynamic_details_et, 100)
        handler.sendEmptyMessageDelayed(HANDLER_SCROLL, 200)
        isReply = true
        dynamic_details_et.hint = String.format(getString(R.string.reply_str), nickName)
    }

    /**
     * Hides the keyboard and shows a ReplyWindow at the bottom; the target fields only change, and
     * the draft is only cleared, if the window calls back.
     */
    private fun showReply(parentId: String, replyUser: String, replyNickname: String) {
        PublicUtils.hideSoftInput(this)
        val window = ReplyWindow(this, object : ReplyWindow.ReplyCall {
            override fun windowCall(parentId: String, replyUser: String, replyNickname: String) {
                this@DynamicDetailsActivity.parentId = parentId
                this@DynamicDetailsActivity.replyUser = replyUser
                this@DynamicDetailsActivity.replyNickname = replyNickname
                dynamic_details_et.setText("")
                popupKeyboard(replyNickname)
            }
        })
        window.setData(parentId, replyUser, replyNickname)
        window.showAtLocation(dynamic_details_list, Gravity.BOTTOM, 0, 0)
    }

    /**
     * Only code 0 from the DeleteWindow sends the delete request; any other code closes without
     * action.
     */
    private fun deleteCommentOrReply(id: String) {
        val deleteWindow =
            DeleteWindow(this@DynamicDetailsActivity, object : DeleteWindow.DeleteWindowCall {
                override fun windowCall(code: Int) {
                    if (code == 0) {
                        communityViewModel.deleteCommentOrReply(id)
                    }
                }
            })
        deleteWindow.showAtLocation(dynamic_details_list, Gravity.BOTTOM, 0, 0)
    }

    override fun initSubscribe() {
        // Each observer follows the same pattern: a non-null error is toasted, and a non-null
        // success is applied.
        communityViewModel.getDetailsCRDataResult.observe(this) { result ->
            result?.let {
                it.error?.let { error -> Kit.showErrorToast(error) }
                it.success?.let { data -> dynamicDetailsAdapter.setList(data) }
            }
        }
        // On success the state is flipped locally instead of being re-read, then event 25 with
        // code 1 is posted so that other screens can update the post.
        communityViewModel.attentionResult.observe(this) { result ->
            result?.let {
                it.error?.let { error -> Kit.showErrorToast(error) }
                it.success?.let {
                    isFollow = if (isFollow == "0") "1" else "0"
                    setAttentionBtnStatus()
                    BusUtils.post(
                        CommonEvent(
                            25,
                            ModifyDynamic(recommendBean?.id ?: "", 1, null)
                        )
                    )
                }
            }
        }
        // Posts event 25 with code 3 before finishing, so listeners learn of the deletion even
        // though this screen closes.
        communityViewModel.deleteDynamicResult.observe(this) { result ->
            result?.let {
                it.error?.let { error -> Kit.showErrorToast(error) }
                it.success?.let {
                    BusUtils.post(
                        CommonEvent(
                            25,
                            ModifyDynamic(recommendBean?.id ?: "", 3, null)
                        )
                    )
                    finish()
                }
            }
        }
        // Builds the new comment from the returned id, commentContent and the signed-in user's
        // stored profile; createDate is in seconds, for example 1700000000123 ms becomes
        // "1700000000". It is inserted at index 0, the list is rebuilt through initData, and event
        // 25 with code 4 is posted.
        communityViewModel.commentResult.observe(this) { result ->
            result?.let {
                it.error?.let { error -> Kit.showErrorToast(error) }
                it.success?.let { id ->
                    dynamic_details_et.setText("")
                    PublicUtils.hideSoftInput(this@DynamicDetailsActivity)
                    val commentBean = CommentBean()
                    commentBean.id = id
                    commentBean.dynamicId = recommendBean?.id ?: ""
                    commentBean.content = commentContent
                    commentBean.createDate = (System.currentTimeMillis() / 1000).toString()
                    commentBean.nickname = SpUtils.getStringSp("sp_nickname") ?: ""
                    commentBean.avatar = SpUtils.getStringSp("sp_avatar") ?: ""
                    commentBean.createBy = SpUtils.getStringSp("sp_uid") ?: ""
                    recommendBean?.commentList!!.add(0, commentBean)
                    initData()
                    BusUtils.post(CommonEvent(25,
                        ModifyDynamic(
                            recommendBean?.id ?: "",
                            4,
                            ModifyComment(recommendBean?.id ?: "", commentBean)
                        )
                    ))
                }
            }
        }
        // Same as for a comment but also records parentId, replyUser and replyNickname as they
        // stand when the result arrives; event 25 is posted with code 5.
        communityViewModel.replyResult.observe(this) { result ->
            result?.let {
                it.error?.let { error -> Kit.showErrorToast(error) }
                it.success?.let { id ->
                    dynamic_details_et.setText("")
                    PublicUtils.hideSoftInput(this@DynamicDetailsActivity)
                    val commentBean = CommentBean()
                    commentBean.id = id
                    commentBean.dynamicId = recommendBean?.id ?: ""
                    commentBean.content = commentContent
                    commentBean.createDate = (System.currentTimeMillis() / 1000).toString()
                    commentBean.parentId = parentId
                    commentBean.nickname = SpUtils.getStringSp("sp_nickname") ?: ""
                    commentBean.avatar = SpUtils.getStringSp("sp_avatar") ?: ""
                    commentBean.createBy = SpUtils.getStringSp("sp_uid") ?: ""
                    commentBean.replyUser = replyUser
                    commentBean.replyNickname = replyNickname
                    recommendBean?.commentList!!.add(0, commentBean)
                    initData()
                    BusUtils.post(CommonEvent(25,
                        ModifyDynamic(
                            recommendBean?.id ?: "",
                            5,
                            ModifyComment(recommendBean?.id ?: "", commentBean)
                        )
                    ))
                }
            }
        }
        // isDeleteCommon, set at tap time, chooses between removing one reply and removing a
        // comment with all its replies; both paths post event 25 with code 6 and the removed ids.
        communityViewModel.deleteCommentOrReplyResult.observe(this) { result ->
            result?.let {
                it.error?.let { error -> Kit.showErrorToast(error) }
                it.success?.let { _ ->
                    Kit.showSuccessToast(R.string.successfully_deleted)
                    if (!isDeleteCommon) {
                        val deleteIdList = ArrayList<String>()
                        // Looks up the reply by the stored positions, so commentPosition and
                        // replyPosition must still point at the deleted item.
                        val replyId = dynamicDetailsAdapter.data[commentPosition].replyList[replyPosition].id
                        deleteIdList.add(replyId)
                        // Removing inside a for-each is followed at once by break, so the iterator
                        // is never advanced after the list changes.
                        for (commentBean in recommendBean?.commentList!!) {
                            if (replyId == commentBean.id) {
                                recommendBean?.commentList!!.remove(commentBean)
                                break
                            }
                        }
                        dynamicDetailsAdapter.data[commentPosition].replyList.removeAt(replyPosition)
                        dynamicDetailsAdapter.notifyDataSetChanged()
                        BusUtils.post(CommonEvent(25,
                            ModifyDynamic(recommendBean?.id ?: "", 6, deleteIdList)
                        ))
                    } else {
                        // Gathers the comment's id plus every nested reply id, for example one
                        // comment with 2 replies gives 3 ids, so that all of them leave the master
                        // list.
                        val deleteIdList = ArrayList<String>()
                        deleteIdList.add(dynamicDetailsAdapter.data[commentPosition].id)
                        dynamicDetailsAdapter.data[commentPosition].replyList.forEach {
                            deleteIdList.add(it.id)
                        }
                        // Iterates a copy because removing from commentList while iterating it
                        // would throw ConcurrentModificationException.
                        val commentIdList = ArrayList<CommentBean>()
                        commentIdList.addAll(recommendBean?.commentList!!)
                        commentIdList.forEach {
                            if (deleteIdList.contains(it.id)) {
                                recommendBean?.commentList!!.remove(it)
                            }
                        }
                        commentIdList.clear()
                        dynamicDetailsAdapter.data.removeAt(commentPosition)
                        dynamicDetailsAdapter.notifyDataSetChanged()
                        BusUtils.post(CommonEvent(25,
                            ModifyDynamic(recommendBean?.id ?: "", 6, deleteIdList)
                        ))
                    }
                }
            }
        }
    }

    private val handler = @SuppressLint("HandlerLeak")
    /**
     * Created on the activity's main thread, so handleMessage runs there and may touch views.
     */
    object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Adds 1 for the header row so the tapped comment scrolls into view.
                HANDLER_SCROLL -> dynamic_details_list.scrollToPosition(commentPosition + 1)
            }
        }
    }

    // Resizes the bottom spacer to the keyboard height and resets the input to comment mode when it closes
    private fun keyboardListener() {
        // dValue is the window height covered by the keyboard: with a decor bottom of 2000 and a
        // visible frame bottom of 1200, the bottom spacer becomes 800 tall; 0 means the keyboard
        // is closed.
        window.decorView.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val r = Rect()
            window.decorView.getWindowVisibleDisplayFrame(r)
            val dValue: Int = bottom - r.bottom
            dynamic_details_bottom_view.layoutParams.height = dValue
            dynamic_details_bottom_view.requestLayout()
            if (dValue == 0) {
                val content = dynamic_details_et.text.toString()
                if (TextUtils.isEmpty(content.trim())) {
                    // Resets to comment mode only if the input is empty, no reset has already been
                    // done, and no reply was just requested.
                    if (!isCommon && !isReplyAgain) {
                        isReply = false
                        isCommon = true
                        dynamic_details_et.hint =
                            getString(R.string.comment_description)
                    }
                }
            } else {
                isReplyAgain = false
                isCommon = false
            }
        }
    }

    /**
     * Event type 26 carries a ReplyClick from a reply row; other types are ignored.
     */
    @Subscribe
    fun refreshData(event: CommonEvent) {
        when (event.type) {
            26 -> {
                val replyClick = event.`object` as ReplyClick
                // The event's position is lowered by one and then used as an index into
                // dynamicDetailsAdapter.data.
                commentPosition = replyClick.commentPosition - 1
                replyPosition = replyClick.replyPosition
                val content = dynamic_details_et.text.toString().trim()
                // Follows the same branching as a comment tap, but the reply's parentId becomes
                // the target's parent, so answering a reply attaches to the same top-level
                // comment; the signed-in user's own reply is deleted with isDeleteCommon false.
                if (replyClick.commentBean?.createBy != SpUtils.getStringSp("sp_uid")) {
                    if (!TextUtils.isEmpty(content) && replyUser != replyClick.commentBean?.createBy) {
                        showReply(
                            replyClick.commentBean?.parentId!!,
                            replyClick.commentBean!!.createBy,
                            replyClick.commentBean!!.nickname
                        )
                        return
                    }
                    parentId = replyClick.commentBean?.parentId!!
                    replyUser = replyClick.commentBean!!.createBy
                    replyNickname = replyClick.commentBean!!.nickname
                    popupKeyboard(replyClick.commentBean!!.nickname)
                } else {
                    isDeleteCommon = false
                    PublicUtils.hideSoftInput(this@DynamicDetailsActivity)
                    deleteCommentOrReply(replyClick.commentBean!!.id)
                }
            }
        }
    }


}
