/*
 * Holds integer table codes as companion constants: one for the IOT device type, and a run from
 * 0xA1 to 0xA9 that skips 0xA6.
 */
package com.calvadex.commonui.network.bean

class DeviceTableAddress {

    companion object{
        const val DeviceType_IOT: Int = 0x10
        const val DeviceType_IOT_CONFIG: Int = 0xA1 //配置信息
        const val DeviceType_IOT_CAN: Int = 0xA2 //CAN
        const val DeviceType_IOT_BF_CONTROLLER: Int = 0xA3 //控制器
        const val DeviceType_IOT_BF_BATTERY: Int = 0xA4 //电池
        const val DeviceType_IOT_BF_Meter: Int = 0xA5
        const val DeviceType_IOT_BF_Sensor: Int = 0xA7
        const val DeviceType_IOT_BF_Besst: Int = 0xA8
        const val DeviceType_IOT_BF_Personalized: Int = 0xA9//个性化
    }

}
