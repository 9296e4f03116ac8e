/*
 * Connects the community screens to CommunityRepository: each request method hands the repository
 * an OnResultListener and turns its success or error callback into a MyResult set on the matching
 * LiveData, which the UI observes. On error only the numeric id is kept and the Throwable is
 * dropped. Values are assigned with setValue, so the repository must call these listeners on the
 * main thread. getDetailsCRData is the only method that works locally: it groups a flat comment
 * list into top-level comments that hold their replies, with the replies ordered newest first
 * through replySort.
 */
package com.calvadex.commonui.community.viewmodel

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.calvadex.commonui.data.CommunityRepository
import com.calvadex.commonui.network.bean.CommentBean
import com.calvadex.commonui.network.bean.CommentVo
import com.calvadex.commonui.network.bean.DynamicDetailsBean
import com.calvadex.commonui.network.bean.RecommendBean
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.OnResultListener

/**
 * 社区模块 ViewModel
 */
class CommunityViewModel(private val repository: CommunityRepository) : ViewModel() {
    companion object {
        private const val TAG = "CommunityViewModel"
    }

    /**
     * 动态列表接口返回
     */
    private val _getDynamicResult = MutableLiveData<MyResult<ArrayList<RecommendBean>>>()
    /**
     * Both getDynamic and getFriendsDynamic set this LiveData, so an observer sees whichever
     * response arrived last and cannot tell from the value which request produced it.
     */
    val getDynamicResult: MutableLiveData<MyResult<ArrayList<RecommendBean>>>
        get() = _getDynamicResult

    /**
     * 关注或取消关注接口返回
     */
    private val _attentionResult = MutableLiveData<MyResult<Int>>()
    val attentionResult: MutableLiveData<MyResult<Int>>
        get() = _attentionResult

    /**
     * 删除动态接口返回
     */
    private val _deleteDynamicResult = MutableLiveData<MyResult<Int>>()
    val deleteDynamicResult: MutableLiveData<MyResult<Int>>
        get() = _deleteDynamicResult

    /**
     * 点赞接口返回
     */
    private val _likeResult = MutableLiveData<MyResult<Int>>()
    val likeResult: MutableLiveData<MyResult<Int>>
        get() = _likeResult

    /**
     * 发布动态接口返回
     */
    private val _releaseNewsResult = MutableLiveData<MyResult<Int>>()
    val releaseNewsResult: MutableLiveData<MyResult<Int>>
        get() = _releaseNewsResult

    /**
     * 特定车友动态接口返回
     */
    private val _getPersonalDynamicResult = MutableLiveData<MyResult<DynamicDetailsBean>>()
    val getPersonalDynamicResult: MutableLiveData<MyResult<DynamicDetailsBean>>
        get() = _getPersonalDynamicResult

    /**
     * 动态详情评论回复数据 接口返回
     */
    private val _getDetailsCRDataResult = MutableLiveData<MyResult<ArrayList<CommentVo>>>()
    val getDetailsCRDataResult: MutableLiveData<MyResult<ArrayList<CommentVo>>>
        get() = _getDetailsCRDataResult

    /**
     * 动态评论接口返回
     */
    private val _commentResult = MutableLiveData<MyResult<String>>()
    val commentResult: MutableLiveData<MyResult<String>>
        get() = _commentResult

    /**
     * 评论回复接口返回
     */
    private val _replyResult = MutableLiveData<MyResult<String>>()
    val replyResult: MutableLiveData<MyResult<String>>
        get() = _replyResult

    /**
     * 删除评论/回复接口返回
     */
    private val _deleteCommentOrReplyResult = MutableLiveData<MyResult<Int>>()
    val deleteCommentOrReplyResult: MutableLiveData<MyResult<Int>>
        get() = _deleteCommentOrReplyResult

    /**
     * 获取对应动态列表
     */
    fun getDynamic(status: String, pageNo: Int) {
        // status and pageNo are passed through unchanged; no paging state is kept here, so callers
        // track the page number themselves.
        repository.getDynamic(status, pageNo, object : OnResultListener<ArrayList<RecommendBean>> {
            override fun onSuccess(result: ArrayList<RecommendBean>) {
                _getDynamicResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getDynamicResult.value = MyResult(error = id)
            }
        })
    }

    /**
     * 获取好友动态列表
     */
    fun getFriendsDynamic(status: String, pageNo: Int) {
        repository.getFriendsDynamic(status, pageNo, object : OnResultListener<ArrayList<RecommendBean>> {
            override fun onSuccess(result: ArrayList<RecommendBean>) {
                _getDynamicResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getDynamicResult.value = MyResult(error = id)
            }
        })
    }

    /**
     * 用户 关注或者取消关注
     */
    fun attention(userId: String, status: String) {
        repository.attention(userId, status, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _attentionResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _attentionResult.value = MyResult(error = id)
            }
        })
    }

    /**
     * 删除动态
     */
    fun deleteDynamic(id: String) {
        repository.deleteDynamic(id, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _deleteDynamicResult.value = MyResult(success = result)
            }

            // Inside onError, id is the listener's error code and shadows the id of the dynamic
            // being deleted; like and deleteCommentOrReply have the same shadowing.
            override fun onError(id: Int, e: Throwable?) {
                _deleteDynamicResult.value = MyResult(error = id)
            }
        })
    }

    /**
     * 点赞
     */
    fun like(id: String, status: String) {
        repository.like(id, status, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _likeResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _likeResult.value = MyResult(error = id)
            }
        })
    }

    /**
     * 发布动态
     */
    fun releaseNews(
        clubId: String, content: String, imageId: String, address: String, gLat: Double, gLng: Double,
        isOpen: String, imageUrlList: String, widthAndHeight: String
    ) {
        // The nine arguments are forwarded by position, and several neighbouring parameters are
        // Strings, so swapping two of them would still compile.
        repository.releaseNews(clubId, content, imageId, address, gLat, gLng, isOpen, imageUrlList, widthAndHeight, object :
            OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _releaseNewsResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _releaseNewsResult.value = MyResult(error = id)
            }
        })
    }

    /**
     * 获取特定车友动态
     */
    fun getPersonalDynamic(userId: String, pageNo: Int) {
        repository.getPersonalDynamic(userId, pageNo, object : OnResultListener<DynamicDetailsBean> {
            override fun onSuccess(result: DynamicDetailsBean) {
                _getPersonalDynamicResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getPersonalDynamicResult.value = MyResult(error = id)
            }
        })
    }

    /**
     * 返回评论和回复的格式化数据
     */
    fun getDetailsCRData(list: ArrayList<CommentBean>) {
        // Runs synchronously on the caller's thread and assigns with setValue, so it must be
        // called from the main thread; an empty input list posts an empty success list.
        val commentVoList = arrayListOf<CommentVo>()
        val replyList = arrayListOf<CommentBean>()
        val replyDate = arrayListOf<Long>()
        list.forEach {
            // A comment is top level when parentId is null or empty; every other entry is treated
            // as a reply, whatever it replies to.
            if (TextUtils.isEmpty(it.parentId)) {
                commentVoList.add(CommentVo().apply {
                    id = it.id
                    dynamicId = it.dynamicId ?: ""
                    content = it.content ?: ""
                    createBy = it.createBy ?: ""
                    createDate = it.createDate ?: ""
                    parentId = it.parentId ?: ""
                    nickname = it.nickname ?: ""
                    // Null fields are replaced by empty strings, so every String field set on this
                    // CommentVo is non-null.
                    avatar = if (TextUtils.isEmpty(it.avatar)) "" else it.avatar
                })
            } else {
                replyList.add(it)
                // Each reply's createDate must be a decimal number string; otherwise toLong throws
                // NumberFormatException, which ends the method before anything is posted.
                replyDate.add(it.createDate.toLong())
            }
        }
        // Sorted ascending here and read backwards by replySort, e.g. dates 300, 100, 200 become
        // 100, 200, 300 and the replies come back as 300, 200, 100.
        replyDate.sort()
        replySort(replyDate, replyList).forEach { o ->
            commentVoList.forEach { c ->
                if (c.id == o.parentId) {
                    c.replyList.add(o)
                }
            }
        }
        // Top-level comments keep their input order; only the replies inside each one are
        // reordered.
        _getDetailsCRDataResult.value = MyResult(success = commentVoList)
    }

    /**
     * 按回复时间倒序排列回复
     */
    private fun replySort(replyDate: ArrayList<Long>, replyList: ArrayList<CommentBean>): ArrayList<CommentBean> {
        // Each placeholder carries only a createDate made from the Long's decimal text, and a
        // reply matches it only if its own createDate string is exactly that text: "1700" matches,
        // "01700" does not, and an unmatched placeholder stays in the returned list.
        val sortReplyList = arrayListOf<CommentBean>()
        // Walking the ascending dates from the end yields newest first.
        for (i in replyDate.size - 1 downTo 0) {
            sortReplyList.add(CommentBean().apply {
                createDate = replyDate[i].toString()
            })
        }
        // Replaces each placeholder with the first not yet placed reply whose createDate string
        // matches, so the result keeps the placeholders' order.
        for (i in 0 until sortReplyList.size) {
            for (r in replyList) {
                // The === check lets replies that share one timestamp fill successive placeholders
                // in their input order, rather than the first such reply taking every slot; the
                // scan is quadratic in the number of replies.
                if (sortReplyList[i].createDate == r.createDate && sortReplyList.none { it === r }) {
                    sortReplyList[i] = r
                    break
                }
            }
        }
        return sortReplyList
    }

    /**
     * 动态评论
     */
    fun comment(dynamicId: String, content: String) {
        // The success value is a String, unlike the Int results of like and the delete calls, and
        // is posted unchanged.
        repository.comment(dynamicId, content, object : OnResultListener<String> {
            override fun onSuccess(result: String) {
                _commentResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _commentResult.value = MyResult(error = id)
            }
        })
    }

    /**
     * 评论回复
     */
    fun reply(dynamicId: String, content: String, parentId: String, replyUser: String) {
        // parentId and replyUser go to the repository as given; nothing here checks them against
        // the comments loaded by getDetailsCRData.
        repository.reply(dynamicId, content, parentId, replyUser, object : OnResultListener<String> {
            override fun onSuccess(result: String) {
                _replyResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _replyResult.value = MyResult(error = id)
            }
        })
    }

    /**
     * 删除评论/回复
     */
    fun deleteCommentOrReply(id: String) {
        // Comments and replies share this one delete call and one result LiveData, so the observer
        // is not told which kind was removed.
        repository.deleteCommentOrReply(id, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _deleteCommentOrReplyResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _deleteCommentOrReplyResult.value = MyResult(error = id)
            }
        })
    }

}
