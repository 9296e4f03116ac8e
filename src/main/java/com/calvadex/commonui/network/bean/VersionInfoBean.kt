/*
 * Serializable, mutable record of a device's table number, name, serial number and version
 * strings; only the firmware version bean may be null, and manualUpgradePath defaults to empty.
 */
package com.calvadex.commonui.network.bean

import java.io.Serializable

class VersionInfoBean(
    var table: Int,
    var deviceName: String,
    var snNum: String,
    var hardwareVersion: String,
    var softwareVersion: String,
    var deviceFirmwareVersionBean: DeviceFirmwareVersionBean?,
    var manualUpgradePath :String = ""
) : Serializable{

}
