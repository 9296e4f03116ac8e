/*
 * Friend record with optional User details and a check flag that starts false.
 */
package com.calvadex.commonui.network.bean

import com.calvadex.commonutils.network.bean.User

class FriendsBean {
    var id = ""
    var uid = ""
    var createDate = ""
    var friendsId = ""
    var userVo: User? = null
    var isCheck = false
}
