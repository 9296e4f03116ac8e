/*
 * Decodes an IoT status packet into ride and device fields, reading them in order through one
 * BufferConverter2 cursor so each read starts where the previous one ended. Each read is guarded
 * by a buffer-length check set to the last byte index that field needs. A short packet therefore
 * fills only a leading run of fields and leaves the rest at their previous values. toStringCn
 * turns the decoded values into a Chinese label string with units.
 */
package com.soltavex.support.ble.protocol.meter.bf

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter2

class BfIotStatusInfo: BufferDeserializable {
    var iotPower: Int = 0
    var networkStatus:Int = 0
    var signal:Int = 0
    var lockStatus:Int = 0
    var light:Int = 0
    var currentGear:Int = 0
    var totalGear:Int = 0
    var bikePower:Int = 0
    var sportModel:Int = 0
    var speed:Int = 0
    var singleMileage:Long = 0
    var calories:Int = 0
    var emainingMileage:Int = 0
    var ridingTime:Int = 0
    var totalMileage: Int = 0
    var gpsNumber:Int = 0
    var antiTheftStatus:Int = 0
    var totalCalories:Long = 0
    var totalRideTime:Long = 0
    var unit:Int = 0
    var vehicleErrorCode:Int = 0
    var iotErrorCode:Int = 0
    var rideAverageSpeed:Int = 0
    var rideMaxSpeed:Int = 0
    var data: ByteArray = ByteArray(0)

    /**
     * The thresholds rise with the cursor, and each check is stricter than the one before it. Once
     * one check fails, none after it can pass, so the cursor never skips bytes and later fields
     * are never read from the wrong offset.
     */
    override fun setBuffer(buffer:ByteArray) {
        val converter = BufferConverter2(buffer)

        //每个字段仅在缓冲区足够长时读取
        //网络连接状态，网络信号值，锁状态，大灯状态
        if (buffer.size != 0) this.iotPower = converter.u8.toInt()
        if (buffer.size > 1) networkStatus = converter.u8
        if (buffer.size > 2) signal = converter.u8
        if (buffer.size > 3) lockStatus  = converter.u8
        if (buffer.size > 4) light = converter.u8

        if (buffer.size > 5) currentGear = converter.u8
        if (buffer.size > 6) totalGear = converter.u8
        if (buffer.size > 7) bikePower = converter.u8
        if (buffer.size > 8) sportModel = converter.u8

        // The nine one-byte fields above use bytes 0 to 8, so speed needs bytes 9 and 10 and is
        // read only when size > 10. For example, a 20-byte buffer is read up to emainingMileage
        // (size > 18) but stops before totalMileage, which needs bytes 19 and 20.
        if (buffer.size > 10) speed = converter.u16
        if (buffer.size > 14) singleMileage = converter.u32
        if (buffer.size > 16) calories = converter.u16
        if (buffer.size > 18) emainingMileage = converter.u16
        if (buffer.size > 20) totalMileage = converter.u16
        if (buffer.size > 21) ridingTime = converter.u8
        if (buffer.size > 22) gpsNumber = converter.u8
        if (buffer.size > 23) antiTheftStatus = converter.u8

        // After the single bytes at 21 to 23, totalCalories takes bytes 24 to 27 and totalRideTime
        // takes bytes 28 to 31. The last u16, rideMaxSpeed, ends at byte 38.
        if (buffer.size > 27) totalCalories = converter.u32
        if (buffer.size > 31) totalRideTime = converter.u32
        if (buffer.size > 32) unit = converter.u8
        if (buffer.size > 33) vehicleErrorCode = converter.u8
        if (buffer.size > 34) iotErrorCode = converter.u8

        if (buffer.size > 36) rideAverageSpeed = converter.u16
        if (buffer.size > 38) rideMaxSpeed = converter.u16

    }

    //中文IOT状态信息
    fun toStringCn(): String {
        // Units in the labels mark values that are scaled. For example, rideAverageSpeed is shown
        // raw in 0.1 km/h, so 125 means 12.5 km/h.
        return "IOT状态信息 (IOT电池电量=${iotPower},网络连接状态=${networkStatus},网络信号值=${signal},锁状态=${lockStatus}" +
                ",大灯状态=${light},当前档位=${currentGear},总档位=${totalGear},车辆电池电量=${bikePower},速度=${speed}" +
                ",单里程=${singleMileage},总里程=${totalMileage},卡路里=${calories},剩余里程=${emainingMileage}(0.01KM)" +
                ",骑行时间=${ridingTime}(min),GPS卫星数量=${gpsNumber},车辆当前防盗状态（0关闭，1开启）=${antiTheftStatus}" +
                ",总卡路里，单位 千卡=${totalCalories},总骑行时间，单位 分钟=${totalRideTime},当前公英制单位（0公制、1英制）=${unit}" +
                ",车辆当前错误码=${vehicleErrorCode},IOT当前错误码=${iotErrorCode},骑行平均速度=${rideAverageSpeed}(0.1KM/H)," +
                "骑行最大速度=${rideMaxSpeed}(0.1KM/H))"
    }
}
