/*
 * Holds the integer codes 0x00 to 0x07 as compile-time constants in a companion object, one code
 * per information category.
 */
package com.calvadex.commonui.network.bean

class DeviceFirmwareType {
    companion object{
        const val IotConfigInfo = 0x00
        const val IotFunctionInfo = 0x01
        const val IotCANInfo = 0x02
        const val IotControllerInfo = 0x03
        const val IotBatteryInfo = 0x04
        const val IotMeterInfo = 0x05
        const val IotSensorInfo = 0x06
        const val IotPersonalizedInfo = 0x07
    }
}
