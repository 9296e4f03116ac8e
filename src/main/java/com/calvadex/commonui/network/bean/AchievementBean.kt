/*
 * Holds one achievement record in mutable fields: strings default to empty, isCheck starts false.
 */
package com.calvadex.commonui.network.bean

import java.io.Serializable

class AchievementBean : Serializable {
    var isCheck = false

    var id: String = ""
    var number: String = ""
    var name: String = ""
    var userId: String = ""
    var achievementType: String = ""
    var type: String = ""
    var addDate: String = ""
}
