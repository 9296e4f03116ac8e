/*
 * Mutable, serializable record of one device, kept as a flat set of string fields plus a selection
 * flag and optional type and user objects. Every string starts empty, the flag starts false and
 * the objects start null.
 */
package com.calvadex.commonutils.network.bean

import java.io.Serializable

class DeviceBean : Serializable {
    var isCheck = false
    /**
     * Null unless set; once set, TypeVo must also be Serializable or writing this bean through
     * Java serialization fails.
     */
    var typeVo: TypeVo? = null
    var userVo: User? = null
    var id: String = ""
    var iccid: String = ""
    var imei: String = ""
    var mac: String = ""
    var name: String = ""
    var number: String = ""
    var online: String = ""
    var password: String = ""
    var power: String = ""
    var powerPercent: String = ""
    var shake: String = ""
    var shakeLevel: String = ""
    var shakeTime: String = ""
    var status: String = ""
    /**
     * Coordinates and their time are stored as strings, so callers must parse them before doing
     * any arithmetic.
     */
    var gLat: String = ""
    var gLng: String = ""
    var gTime: String = ""
    var statusStr: String = ""
    var tracking: String = ""
    var trackingIntervel: String = ""
    var type: String = ""
    var lock_uid: String = ""
    var uid: String = ""
    var useStatus: String = ""
    var groupType: String = ""
    var groupIds: String = ""
    var groupAdmin : String = ""
    var position : String = ""
    var fmId : String = ""
    var houseId: String = ""
    var houseName: String = ""
    var familyName: String = ""
    var swtch: String = ""
    var networkWay: String = ""

    var typeKey: String = ""
    var othersConfig: String = ""
    var productKey: String = ""
    var sTime: String = ""

    var childId: String = ""
    var parentId: String = ""
    var extenChildId: String = ""

    var switchNum: String = ""
    var extenName: String = ""
    var temperature: String = ""

    var permissionType: String = ""
    var icon : String = ""
    var gsm : String = ""
    var gpsNumber : String = ""

}
