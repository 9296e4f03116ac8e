/*
 * Decodes a fixed 198-byte meter information record, reading in sequence through one
 * BufferConverter2 cursor. The record holds six ASCII text fields, then a skipped block, then
 * numeric fields for gear, light, mileage, speed, shutdown and totals. Shorter buffers are ignored
 * entirely, and every field keeps its previous value. toStringCn turns the coded values into
 * Chinese labels with scaled units.
 */
package com.soltavex.support.ble.protocol.meter.bf

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter2

class BfMeterInfo: BufferDeserializable {
    var hardVersion: String = ""
    var softVersion: String = ""
    var model: String = ""
    var sn: String = ""//Serial number
    var customerNo:String = ""
    var manufacturer: String = ""
    var totalGear: Int = 0
    var sportModel: Int = 0
    var boostState: Int = 0
    var currentGear: Int = 0
    var light: Int = 0
    var totalMileage: Int = 0
    var singleMileage: Int = 0
    var maxSpeed: Int = 0
    var averageSpeed: Int = 0
    var maintenanceMileage: Long = 0
    var autoShutDown: Int = 0
    var maxAutoShutDown: Int = 0
    var unitSwitch: Int = 0
    var totalRideTime: Long = 0
    var totalCalories: Long = 0
    var singleMileage2: Long = 0

    var data: ByteArray = ByteArray(0)

    override fun setBuffer(buffer:ByteArray) {
        // 198 is exactly the number of bytes consumed below: 144 bytes of text, 16 skipped, then
        // 38 bytes of numbers. Every read therefore stays in range.
        if (buffer.size < 198) return
        data = buffer
        val converter = BufferConverter2(buffer)

        hardVersion = converter.getAsciiString(24)
        softVersion = converter.getAsciiString(24)
        model = converter.getAsciiString(24)
        sn = converter.getAsciiString(40)
        customerNo = converter.getAsciiString(16)
        manufacturer= converter.getAsciiString(16)
        // The text widths 24+24+24+40+16+16 end at offset 144. Skipping 16 more bytes puts
        // totalGear at offset 160.
        converter.offset(16)
        totalGear = converter.u16
        sportModel = converter.u8
        boostState = converter.u8
        currentGear = converter.u16
        light = converter.u16
        totalMileage = converter.u16
        singleMileage = converter.u16
        maxSpeed = converter.u16
        averageSpeed = converter.u16
        maintenanceMileage = converter.u32
        autoShutDown = converter.u16
        maxAutoShutDown  = converter.u16
        unitSwitch = converter.u16
        totalRideTime = converter.u32
        totalCalories = converter.u32
        // This final u32 occupies bytes 194 to 197, the last of the 198.
        singleMileage2 = converter.u32
    }

    //中文仪表信息表
    fun toStringCn(): String {
        // Codes map as follows: sportModel 1 is Normal, 2 is Sport and anything else is ECO. A
        // currentGear of 0 or less shows as the boost gear, an autoShutDown of 255 means never
        // shut down, and a unitSwitch of 1 means miles. Mileages are multiplied by 0.1, so a raw
        // singleMileage of 123 prints about 12.3 KM.
        return "仪表信息表（硬件版本号=${hardVersion},软件版本号=${softVersion},型号=${model},SN=${sn},客户号=${customerNo}" +
                ",制造商=${manufacturer},总档位=${totalGear},模式=${when(sportModel) {1 -> "Normal模式"
        2->"Sport模式" else ->"ECO模式"}}," +
                        "助推状态=${if (boostState == 1)"有助推" else "无助推"},当前档位=${if (currentGear > 0) "第 $currentGear 挡" else "助推挡位"}," +
                        "大灯状态=${if (light == 1)"开启" else "关闭"},总里程=${totalMileage}KM,单里程=${singleMileage * 0.1}KM," +
                        "最大速度=${maxSpeed}(0.1KM/H),平均速度=${averageSpeed}(0.1KM/H),维护里程=${maintenanceMileage}(0.1KM)," +
                        "无操作自动关机时间=${if (autoShutDown == 255) "永不关机" else autoShutDown.toString() + "分钟"},最大自动关机时间=${maxAutoShutDown}(分钟)," +
                        "单位公英制=${if (unitSwitch == 1)"英里" else "公里"},总骑行时间=${totalRideTime}(分钟),总卡路里=${totalCalories}(千卡)," +
                        "单里程2=${singleMileage2 * 0.1}KM)"
    }
}
