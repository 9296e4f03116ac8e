/*
 * Groups one category's settings: a type code, a table, the full list of DeviceFirmwareInfo
 * entries and a separate list of checked ones. It also has one nullable slot for each Bf protocol
 * info class, and each slot stays null until it is assigned.
 */
package com.calvadex.commonui.network.bean

import com.soltavex.support.ble.protocol.meter.bf.BfBatteryInfo
import com.soltavex.support.ble.protocol.meter.bf.BfControllerInfo
import com.soltavex.support.ble.protocol.meter.bf.BfIotCanInfo
import com.soltavex.support.ble.protocol.meter.bf.BfIotConfigInfo
import com.soltavex.support.ble.protocol.meter.bf.BfIotFunctionInfo
import com.soltavex.support.ble.protocol.meter.bf.BfMeterInfo
import com.soltavex.support.ble.protocol.meter.bf.BfPersonalizedInfo
import com.soltavex.support.ble.protocol.meter.bf.BfSensorInfo

class DeviceFirmwareTypeInfo {
    var typeName: String = ""
    var type: Int = 0
    var table: Int = 0
    /**
     * Each list starts as its own empty instance, so adding to one list leaves the other
     * unchanged.
     */
    var infoList: ArrayList<DeviceFirmwareInfo> = ArrayList<DeviceFirmwareInfo>()
    var checkdInfoList: ArrayList<DeviceFirmwareInfo> = ArrayList<DeviceFirmwareInfo>()
    var bfIotConfigInfo: BfIotConfigInfo? = null
    var bfIotFunctionInfo: BfIotFunctionInfo? = null
    var bfIotCanInfo: BfIotCanInfo? = null
    var bfControllerInfo: BfControllerInfo? = null
    var bfBatteryInfo: BfBatteryInfo? = null
    var bfMeterInfo: BfMeterInfo? = null
    var bfSensorInfo: BfSensorInfo? = null
    var bfPersonalizedInfo: BfPersonalizedInfo? = null
    var isSelected = false
}
