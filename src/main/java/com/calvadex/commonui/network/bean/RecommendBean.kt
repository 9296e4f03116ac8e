/*
 * Holds one post with its text, place, praise counts, comments, images and author. Every field has
 * a default, so an empty instance can be made and filled field by field.
 */
package com.calvadex.commonui.network.bean

import com.calvadex.commonutils.network.bean.User
import java.io.Serializable

class RecommendBean : Serializable {
    var id: String = ""
    var content: String = ""
    var imageId: String = ""
    var address: String = ""
    var isOpen: String = ""
    var praise: Int = 0
    var praiseStatus: Int = 0
    var createDate: String = ""
    var date: Long = 0
    var cludId = ""
    var uid = ""
    /**
     * Both lists have non-null types and start empty.
     */
    var commentList: ArrayList<CommentBean> = ArrayList()
    var imageList: ArrayList<DynamicImgBean> = ArrayList()
    var clubName = ""
    /**
     * This is the only nullable field.
     */
    var userVo: User? = null
    var praiseNickname = ""
    var isFollow = 0
    var glat = 0.0
    var glng = 0.0
    var isShowAttention = true
}
