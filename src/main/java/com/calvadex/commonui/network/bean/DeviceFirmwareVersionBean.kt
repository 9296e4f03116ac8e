/*
 * Serializable record that pairs a setting's table, address and current version string with the
 * new-version details and a pack count.
 */
package com.calvadex.commonui.network.bean

import java.io.Serializable

class DeviceFirmwareVersionBean  : Serializable{
    var table : Int = 0
    var address : Int = 0
    var name: String = ""
    var code: String = "" //固件版本
    var codeAddress: String = "" //固件版本地址

    var newVersionId: String = ""
    var newVersionName: String = ""
    var newVersionCode: Int = 0
    var newVersionContent: String = ""
    var newVersionFileUrlOss: String = ""
    var newVersionFileUrlAws: String = ""
    var newVersionDate: String = ""
    var packNum: Long = 0
}
