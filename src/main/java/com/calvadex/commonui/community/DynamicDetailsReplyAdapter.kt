/*
 * Renders one reply as HTML built from a string resource and turns the custom tagged parts into
 * clickable text. Clicks that the tag handler reports as part 1, 2 or 3 post a bus event. The
 * event carries the parent comment position, this reply's position and the reply itself, so a
 * subscriber can act on them.
 */
package com.calvadex.commonui.community

import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.CommentBean
import com.calvadex.commonui.network.bean.ReplyClick
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.MyTagHandler
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class DynamicDetailsReplyAdapter(val commentPosition: Int) : BaseQuickAdapter<CommentBean, BaseViewHolder>(R.layout.adapter_dynamic_details_reply_item){

    override fun convert(helper: BaseViewHolder, item: CommentBean) {

        val dynamicDetailsReplyTv = helper.getView<TextView>(R.id.dynamic_details_reply_tv)

        // User text is HTML-escaped before it is wrapped in the custom tags, so characters such as
        // < or & in a nickname or in the content show as written instead of being parsed as
        // markup. Null fields become empty text.
        val content = context.getString(R.string.reply_description, "<tag0></tag0>", "<tag1>${TextUtils.htmlEncode(item.nickname ?: "")}</tag1>", "<tag2>${TextUtils.htmlEncode(item.replyNickname ?: "")}</tag2>", "<tag3>${TextUtils.htmlEncode(item.content ?: "")}</tag3>")

        dynamicDetailsReplyTv.text = Html.fromHtml(content, null, MyTagHandler(context, object : MyTagHandler.TagClickCallback{
            override fun tagClick(view: View?, position: Int, part: Int) {
                when(part){
                    1, 2, 3 -> {
                        // helper.adapterPosition is read when the click happens, not when the row
                        // was bound.
                        BusUtils.post(CommonEvent(26, ReplyClick(commentPosition, helper.adapterPosition, item)))
                    }
                }
            }

        }, 4, R.color.main_color, true))

        dynamicDetailsReplyTv.isClickable = true

        // Without LinkMovementMethod the clickable spans would not receive touch events.
        dynamicDetailsReplyTv.movementMethod = LinkMovementMethod.getInstance()
    }
}
