/*
 * Holds one application record as mutable fields; userVo is null until set, all others default to
 * empty strings.
 */
package com.calvadex.commonui.network.bean

import com.calvadex.commonutils.network.bean.User
import java.io.Serializable

class ApplicationBean : Serializable {

    var userVo: User? = null
    var id: String = ""
    var uid: String = ""
    var friendsId: String = ""
    var note: String = ""
    var status: String = ""
    var createDate: String = ""
    var examineDate: String = ""
}
