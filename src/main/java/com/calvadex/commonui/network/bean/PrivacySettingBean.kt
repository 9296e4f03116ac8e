/*
 * Holds one user's privacy settings as strings that each start empty.
 */
package com.calvadex.commonui.network.bean

class PrivacySettingBean {
    var id = ""
    var uid = ""
    var showDynamic = ""
    var viewInfo = ""
    var allowLikes = ""
    var showAchievement = ""
}
