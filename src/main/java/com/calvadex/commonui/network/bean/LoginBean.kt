/*
 * Holds a login result: a token, its expiry timestamp and a user that may be null.
 */
package com.calvadex.commonui.network.bean

import com.calvadex.commonutils.network.bean.User

class LoginBean {

    var expiredTimeStamp: Long = 0
    var token: String = ""
    var user: User? = null
}
