/*
 * Holds one comment in Serializable mutable fields; only parentId is nullable and starts null,
 * every other field starts empty.
 */
package com.calvadex.commonui.network.bean

import java.io.Serializable

class CommentBean : Serializable {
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
}
