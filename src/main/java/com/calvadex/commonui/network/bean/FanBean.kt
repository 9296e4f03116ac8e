/*
 * Serializable user entry with an id, nickname, avatar and note, each defaulting to empty.
 */
package com.calvadex.commonui.network.bean

import java.io.Serializable

class FanBean : Serializable {
    var id: String = ""
    var nickname: String = ""
    var avatar: String = ""
    var note: String = ""
}
