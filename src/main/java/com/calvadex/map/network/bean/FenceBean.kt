package com.calvadex.map.network.bean

import java.io.Serializable

/**
 * 电子围栏
 */
class FenceBean : Serializable {
    /**
     * Every field is a string defaulting to empty, so callers must parse coordinates and radius.
     * Serializable lets it go into a Bundle.
     */
    var id = ""//主键ID
    var centerLat = ""
    var radius = ""
    var enclosureName = ""
    var enclosureRange = ""
    var address = ""//当前中心地址
    var policeState = ""//是否开启报警
    var centerLng = ""
    var imeiList = ""//绑定imei集合
    var numberList = ""
    var userId = ""
    var nickName = ""
    var cityId = ""//城市ID
    var cnLng = ""//中心经度
    var cnLat = ""//中心纬度
    var userGLng = ""//用户轨迹经度
    var userGLat = ""//用户轨迹纬度
    var avatar = ""//头像
    var status = ""//围栏状态
}
