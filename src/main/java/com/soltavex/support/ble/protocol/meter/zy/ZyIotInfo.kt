/*
 * Decodes a meter info record from a BLE byte buffer into mutable fields and renders them as a
 * Chinese-labelled summary. setBuffer moves one BufferConverter2 cursor through the buffer in a
 * fixed order, so each read's position depends on every read before it.
 */
package com.soltavex.support.ble.protocol.meter.zy

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter2
import com.soltavex.support.ble.utils.HexString

/**
 * Callers fill this object through setBuffer after construction; until then every field keeps its
 * empty or zero default.
 */
class ZyIotInfo : BufferDeserializable {
    var data = byteArrayOf()
    var version = ""
    var bleName = ""
    var bleBroadcastInterval = 0
    var protocolVersion = 0
    var iotType = 0
    var mac = ""
    var restart = 0
    var shutdown = 0
    var reCheckTime = 0
    var meterDisplayBrightness = 0
    var meterDisplayUnit: Int = 0
    var buttonChangeSpeed: Int = 0
    var usbCharge: Int = 0
    var powerPercent: Int = 0
    var speed = 0 // 当前速度
    var singleRidingMileage = 0L
    var totalRidingMileage = 0L
    var singleRidingTime = 0L
    var totalRidingTime = 0L
    var singleRunTime = 0L

    /**
     * An empty buffer returns at once and leaves values from any earlier call unchanged.
     */
    override fun setBuffer(buffer: ByteArray) {
        if (buffer.isEmpty()) {
            return
        }
        val converter = BufferConverter2(buffer)
        // The two bytes are rendered as hex, spaces removed, then parsed as decimal, e.g. bytes 01
        // 23 give "0123" and then "123", losing the leading zero; a hex digit A–F makes toInt
        // throw NumberFormatException.
        version = HexString.valueOf(converter.getHexBytes(2)).replace(" ", "").toInt().toString()
        bleName = converter.getAsciiString(10)
        bleBroadcastInterval = converter.getU16()
        protocolVersion = converter.getU8()
        iotType = converter.getU8()
        // These two calls advance the cursor by 14 bytes that are not decoded here; changing
        // either count shifts every later field.
        converter.offset(6)
        converter.offset(8)
        restart = converter.getU8()
        shutdown = converter.getU8()
        reCheckTime = converter.getU8()
        meterDisplayBrightness = converter.getU8()
        meterDisplayUnit = converter.getU8()
        buttonChangeSpeed = converter.getU8()
        usbCharge = converter.getU8()
        powerPercent = converter.getU8()
        speed = converter.getU8()
        singleRidingMileage = converter.getU32()
        totalRidingMileage = converter.getU32()
        singleRidingTime = converter.getU32()
        totalRidingTime = converter.getU32()
        singleRunTime = converter.getU32()
    }

    /**
     * restart, shutdown and mac are not part of this summary.
     */
    fun toStringCn(): String {
        return "IOT-信息表（仪表版本号=" + version +
                ",设备广播名称=" + bleName +
                ",广播间隔=" + bleBroadcastInterval +
                ",协议版本=" + protocolVersion +
                ",设备类型=" + iotType +
                ",再次验证时间=" + reCheckTime +
                ",仪表显示亮度=" + meterDisplayBrightness +
                ",仪表显示单位=" + meterDisplayUnit +
                ",按键切换速度模式=" + buttonChangeSpeed +
                ",USB充电功能=" + usbCharge +
                ",当前电量百分比=" + powerPercent +
                ",当前电量百分比=" + powerPercent +
                ",当前速度=" + speed +
                ",单次骑行里程=" + singleRidingMileage +
                ",总骑行里程=" + totalRidingMileage +
                ",单次骑行时间=" + singleRidingTime +
                ",总骑行时间=" + totalRidingTime +
                ",单次运行时间=" + singleRunTime +
                ")"
    }

    /**
     * Returns only the class name, so field values appear only through toStringCn.
     */
    override fun toString(): String {
        return "ZyIotInfo"
    }
}
