/*
 * Mutable holder for one CAN message: two integer command ids, info and value text and a device
 * version, all defaulting to zero or empty.
 */
package com.calvadex.commonutils.network.bean

class BleCanInfo {
    var cmdId = 0
    var cmdIdTemp = 0
    var strInfo = ""
    var strValue = ""
    var deviceVer = ""


    override fun toString(): String {
        return "新仪表Can信息 = {cmdId = " + cmdId +
                "，cmdIdTemp = " + cmdIdTemp +
                "，strInfo = " + strInfo +
                "，strValue = " + strValue +
                "，deviceVer = " + deviceVer +
                "}"
    }
}
