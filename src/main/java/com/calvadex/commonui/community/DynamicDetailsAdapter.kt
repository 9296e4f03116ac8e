/*
 * Binds each comment row of a post's detail list. It loads the commenter's avatar cropped to a
 * circle, fills in the name, the content and a relative time, then builds a nested vertical list
 * of that comment's replies. Each row gets a new DynamicDetailsReplyAdapter that is given the
 * row's adapter position, so reply clicks can report which comment they belong to.
 */
package com.calvadex.commonui.community

import android.text.TextUtils
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.CommentVo
import com.calvadex.commonutils.utils.PublicUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class DynamicDetailsAdapter :
    BaseQuickAdapter<CommentVo, BaseViewHolder>(R.layout.adapter_dynamic_details_item) {

    override fun convert(helper: BaseViewHolder, item: CommentVo) {
        // 评论头像
        val commentImg = helper.getView<ImageView>(R.id.dynamic_details_comment_img)
        // Placeholder and error both use the default head, so a slow or failed load still shows an
        // avatar image.
        val requestOptions = RequestOptions()
            .circleCrop()
            .placeholder(R.drawable.default_head)
            .error(R.drawable.default_head)
        Glide.with(context.applicationContext)
            .load(if (!TextUtils.isEmpty(item.avatar)) item.avatar else R.drawable.default_head)
            .apply(requestOptions)
            .into(commentImg)
        // 评论人名称
        helper.setText(R.id.dynamic_details_comment_username, item?.nickname ?: "")
            // 评论内容
            .setText(R.id.dynamic_details_comment_content, item?.content ?: "")
            // 评论时间
            .setText(
                R.id.dynamic_details_comment_time,
                PublicUtils.getDynamicTime(context, item.createDate.toLong())
            )

        // 回复列表
        val recyclerView = helper.getView<RecyclerView>(R.id.dynamic_details_reply_list)

        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // Nested scrolling is turned off so the reply list does not scroll on its own inside the
        // outer comment list.
        recyclerView.isNestedScrollingEnabled = false

        // The position is read once, at bind time, and later travels in reply click events as the
        // comment position.
        val replyAdapter = DynamicDetailsReplyAdapter(helper.adapterPosition)

        // 适配到列表上
        recyclerView.adapter = replyAdapter

        // 把数据放入列表
        replyAdapter.setList(item.replyList)
    }
}
