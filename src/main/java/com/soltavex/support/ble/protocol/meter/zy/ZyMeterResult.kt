/*
 * Parses a meter response payload into named fields at construction time and formats them for
 * logging. The init block reads the layout once through a single BufferConverter2 cursor, turning
 * the version into dotted digits and the MAC into colon-separated uppercase hex. The fields stay
 * mutable, but nothing re-parses if data is changed later.
 */
package com.soltavex.support.ble.protocol.meter.zy

import com.soltavex.support.ble.utils.BufferConverter2
import com.soltavex.support.ble.utils.HexString
import java.util.Locale

/**
 * cmd is only stored and printed; parsing depends on data alone, and an empty data leaves every
 * field at its default.
 */
class ZyMeterResult(var cmd: Int = 0, var data: ByteArray = byteArrayOf()) {

    var version = "" //仪表版本号
    var broadcastName = "" //设备广播名称
    var mac = "" //MAC码
    var randomNumber = 0L //随机数
    var broadcastInterval = 0 //广播间隔
    var protocolVersion = 0 //协议版本
    var deviceType = 0 //设备类型
    var bleBindFlag = 0 //蓝牙绑定标志
    var verificationTime = 0 //再次验证时间
    var displayBrightness = 0 //仪表显示亮度
    var unit = 0 //仪表显示单位
    var pressKeyToSwitchSpeedMode = 0 //按键切换速度模式
    var USBChargingFunction = 0 //USB充电功能
    var batteryPercentage = 0 //当前电量百分比
    var speed = 0 //当前速度
    var singleRidingMileage = 0L //单次骑行里程
    var totalMileage = 0L //总骑行里程
    var singleRidingTime = 0L //单次骑行时间
    var totalRidingTime = 0L //总骑行时间
    var singleRunTime = 0L //单次运行时间

    init {
        if (data.isNotEmpty()) {
            val converter = BufferConverter2(data)
            // The payload starts with the random number, then four bytes the cursor advances past
            // before the version.
            randomNumber = converter.getU32()
            converter.offset(4)
            var versionHex = HexString.valueOf(converter.getHexBytes(2))
            // Hex text is parsed as a decimal Int, so leading zeros vanish: bytes 01 02 give
            // "0102", then 102, then "1.0.2" below; a hex digit A–F makes toInt throw
            // NumberFormatException and construction fails.
            var versionDigits = versionHex.replace(" ", "").toInt().toString()

            // digits joined with dots, e.g. "123" -> "1.2.3"
            val dottedVersion = StringBuilder()
            var i = 0
            while (i < versionDigits.length) {
                val digit = versionDigits.substring(i, i + 1)

                // Only the first digit gets no dot, so a single-digit value such as 0 stays "0".
                if (dottedVersion.isEmpty()) {
                    dottedVersion.append(digit)
                } else {
                    dottedVersion.append(".$digit")
                }
                i++
            }

            version = dottedVersion.toString()

            broadcastName = converter.getAsciiString(10)
            broadcastInterval = converter.getU16()
            protocolVersion = converter.getU8()
            deviceType = converter.getU8()
            // The six bytes become hex pairs joined by colons and uppercased, so text such as "0a
            // 1b" turns into "0A:1B".
            mac = HexString.valueOf(converter.getBytes(6)).replace(" ", ":")
                    .uppercase(Locale.getDefault())
            // The seven bytes before bleBindFlag and the two after it are passed over unstored;
            // these counts fix where every later read lands.
            converter.offset(7)
            bleBindFlag = converter.getU8()
            converter.offset(2)
            verificationTime = converter.getU8()
            displayBrightness = converter.getU8()
            unit = converter.getU8()
            pressKeyToSwitchSpeedMode = converter.getU8()
            USBChargingFunction = converter.getU8()
            batteryPercentage = converter.getU8()
            speed = converter.getU8()
            singleRidingMileage = converter.getU32()
            totalMileage = converter.getU32()
            singleRidingTime = converter.getU32()
            totalRidingTime = converter.getU32()
            singleRunTime = converter.getU32()

        }
    }

    /**
     * Lists every parsed field plus cmd; the raw data bytes are not printed.
     */
    override fun toString(): String {
        return "ZyMeterResult(cmd=$cmd, randomNumber=$randomNumber, version=$version, broadcastName=$broadcastName, broadcastInterval=$broadcastInterval, protocolVersion=$protocolVersion, deviceType=$deviceType, mac=$mac, bleBindFlag=$bleBindFlag, verificationTime=$verificationTime, displayBrightness=$displayBrightness, unit=$unit, pressKeyToSwitchSpeedMode=$pressKeyToSwitchSpeedMode, USBChargingFunction=$USBChargingFunction, batteryPercentage=$batteryPercentage, speed=$speed, singleRidingMileage=$singleRidingMileage, totalMileage=$totalMileage, singleRidingTime=$singleRidingTime, totalRidingTime=$totalRidingTime, singleRunTime=$singleRunTime)"
    }

}
