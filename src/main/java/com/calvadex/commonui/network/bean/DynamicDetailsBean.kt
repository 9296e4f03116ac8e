/*
 * Profile summary with text fields, follow, fan and praise counts, and a list of RecommendBean
 * entries.
 */
package com.calvadex.commonui.network.bean

class DynamicDetailsBean {
    var avatar = ""
    var nickname = ""
    var speed = ""
    var kilometre = ""
    var isFollow = ""
    var followNumber = 0
    var fansNumber = 0
    var praiseNumber = 0
    var clubDynamicList = ArrayList<RecommendBean>()
}
