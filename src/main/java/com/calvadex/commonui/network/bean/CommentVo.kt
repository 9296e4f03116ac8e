/*
 * Holds one comment with CommentBean's fields plus a list of CommentBean replies.
 */
package com.calvadex.commonui.network.bean

import java.io.Serializable
import java.util.ArrayList

class CommentVo : Serializable {
    var parentId: String? = null
    var id: String = ""
    var dynamicId: String = ""
    var content: String = ""
    var createBy: String = ""
    var createDate: String = ""
    var nickname: String = ""
    var avatar: String = ""
    var replyUser: String = ""
    var replyNickname: String = ""
    var replyAvatar: String = ""
    /**
     * Each instance gets its own empty list, so adding needs no null check.
     */
    var replyList: ArrayList<CommentBean> = ArrayList()
}
