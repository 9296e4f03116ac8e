/*
 * Keeps Int constants in a companion object, usable without creating an instance.
 */
package com.calvadex.commonui.network.bean

class DeviceDataAddress {
    companion object {
        /**
         * 移动告警
         */
        const val Move_Alarm: Int = 58

        /**
         * transportation mode 出行模式
         */
        const val Transportation_Mode: Int = 84
    }
}
