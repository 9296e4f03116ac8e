/*
 * Decodes a battery information block of at least 244 bytes into text fields, capacities,
 * electrical readings and status flags, reading in sequence through one BufferConverter2 cursor.
 * The order of reads in setBuffer is the wire layout, so each read depends on every earlier one
 * having consumed its exact width. toStringCn renders the decoded values as a summary with Chinese
 * labels and units.
 */
package com.soltavex.support.ble.protocol.meter.bf

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter2
import com.soltavex.support.ble.utils.HexString

class BfBatteryInfo : BufferDeserializable {

    var data = ByteArray(0)
    var hardVersion = ""
    var softVersion = ""
    var model = ""
    var sn = ""
    var customerNo = ""
    var manufacturer = ""
    var totalCapacity = 0
    var residualCapacity = 0
    var relativeCapacityPercentage = 0
    var absoluteCapacityPercentage = 0
    /**
     * Signed, unlike the other 16-bit readings, so a raw 0xFF38 reads as -200, which is -2.00 A in
     * the 0.01 A unit used by toStringCn.
     */
    var electricCurrent: Short = 0
    var totalVoltage = 0
    var temperature = 0
    var batteryStatusHeating = 0
    var batteryStatusCharging = 0
    var batteryStatusUsing = 0
    var batteryConcatenateCount = 0
    var batteryParallelCount = 0
    var designCapacity = 0
    var cycles = 0
    var maxNoChargeTime = 0
    var currentNoChargeTime = 0
    var cellData = ""
    var maxChargeVoltage = 0L
    var maxChargeElectric = 0L

    override fun setBuffer(buffer: ByteArray) {
        // The reads below consume exactly 244 bytes: 144 of ASCII text, 28 of numbers and flags,
        // 64 cell bytes and 8 for the two U32 limits. A shorter buffer leaves every field
        // unchanged.
        if (buffer.size < 244) {
            return
        }
        // Keeps a reference to the whole array, including any bytes past 244 that no field
        // decodes.
        this.data = buffer
        val converter = BufferConverter2(buffer)
        hardVersion = converter.getAsciiString(24)
        softVersion = converter.getAsciiString(24)
        model = converter.getAsciiString(24)
        sn = converter.getAsciiString(40)
        customerNo = converter.getAsciiString(16)
        manufacturer = converter.getAsciiString(16)
        totalCapacity = converter.u16
        residualCapacity = converter.u16
        relativeCapacityPercentage = converter.u16
        absoluteCapacityPercentage = converter.u16
        electricCurrent = converter.s16
        totalVoltage = converter.u16
        // Stored with an offset of 40, so a raw 65 decodes as 25 and any raw value below 40
        // decodes as negative.
        temperature = converter.u16 - 40
        batteryStatusHeating = converter.u8
        batteryStatusCharging = converter.u8
        batteryStatusUsing = converter.u8
        // Skips one byte between the usage flag and the series count; nothing is read from that
        // byte.
        converter.offset(1)
        batteryConcatenateCount = converter.u8
        batteryParallelCount = converter.u8
        designCapacity = converter.u16
        cycles = converter.u16
        maxNoChargeTime = converter.u16
        currentNoChargeTime = converter.u16
        // The 64 cell bytes are kept only as a single hex string and are not split per cell.
        cellData = HexString.valueOf(converter.getBytes(64))
        maxChargeVoltage = converter.u32
        maxChargeElectric = converter.u32

    }

    /**
     * Prints current and voltages with a 0.01 unit label and turns each status flag into its
     * active word only when the flag equals 1; any other value prints the inactive word.
     */
    fun toStringCn(): String {
        return "电池1信息表（硬件版本号=$hardVersion,软件版本号=$softVersion,型号=$model,SN=$sn,客户号=$customerNo,制造商=$manufacturer," +
                "总容量=${totalCapacity}mAH,剩余容量=${residualCapacity}mAH,相对容量百分比=${relativeCapacityPercentage}%,绝对容量百分比=${absoluteCapacityPercentage}%," +
                "电流=${electricCurrent}（0.01A）,总电压=${totalVoltage}（0.01V）,温度=${temperature}℃,电池加热状态=${if (batteryStatusHeating == 1) "加热" else "未加热"},电池充电状态=${if (batteryStatusCharging == 1) "充电" else "未充电"},电池使用状态=${if (batteryStatusUsing == 1) "使用" else "未使用"}" +
                ",电池串数=$batteryConcatenateCount,电池并数=$batteryParallelCount,设计容量=$designCapacity,循环次数=$cycles,最大未充时间=$maxNoChargeTime,最近未充时间=$currentNoChargeTime," +
                "电芯数据=$cellData,最大允许充电电压=${maxChargeVoltage}（0.01V）,最大允许充电电流=${maxChargeElectric}（0.01V） ）"
    }


}
