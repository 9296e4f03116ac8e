/*
 * Decodes a battery-pack status record from raw bytes into typed fields while the object is
 * constructed. The init block reads the fields through one BufferConverter2, so the order of its
 * get calls is the byte layout. An empty array leaves every field at its zero default. cmd is kept
 * as given and is not read from the data.
 */
package com.soltavex.support.ble.protocol.meter.zy

import com.soltavex.support.ble.utils.BufferConverter2

/**
 * data is only decoded once, in init, so assigning a new array to data later leaves the fields
 * unchanged.
 */
class ZyBMS(

    /**
     * 命令
     */
    var cmd: Int = 0,
    var data: ByteArray = ByteArray(0),
) {

    /**
     * 电池包内部温度
     */
    var internalTemperatureOfBatteryPack: Int = 0

    /**
     * Voltage
     */
    var voltage: Long = 0L

    /**
     * Real-time current
     */
    var realTimeCurrent: Long = 0L

    /**
     * Average current
     */
    var averageCurrent: Long = 0L

    /**
     * Relative capacity percentage
     */
    var relativeCapacityPercentage: Int = 0

    /**
     * Absolute capacity percentage
     */
    var absoluteCapacityPercentage: Int = 0

    /**
     * The remaining capacity
     */
    var theRemainingCapacity: Long = 0L

    /**
     * Full capacity
     */
    var fullCapacity: Long = 0L

    /**
     * Number of discharge cycles
     */
    var numberOfDischargeCycles: Int = 0

    /**
     * Date of manufacture
     */
    var dateOfManufacture: Int = 0

    init {
        // A full record is U16 + 3×U32 + 2×U8 + 2×U32 + U8 + U16, which is 2 + 12 + 2 + 8 + 1 + 2
        // = 27 bytes.
        if (data.isNotEmpty()) {
            val converter = BufferConverter2(data)
            internalTemperatureOfBatteryPack = converter.getU16()
            // The U32 reads are stored in Long because an unsigned 32-bit value can exceed the
            // range of Int.
            voltage = converter.getU32()
            realTimeCurrent = converter.getU32()
            averageCurrent = converter.getU32()
            relativeCapacityPercentage = converter.getU8()
            absoluteCapacityPercentage = converter.getU8()
            theRemainingCapacity = converter.getU32()
            fullCapacity = converter.getU32()
            numberOfDischargeCycles = converter.getU8()
            dateOfManufacture = converter.getU16()
        }

    }

    /**
     * The raw data array is left out, so the string shows only cmd and the decoded fields.
     */
    override fun toString(): String {
        return "ZyBMS(cmd=$cmd, internalTemperatureOfBatteryPack=$internalTemperatureOfBatteryPack, voltage=$voltage, realTimeCurrent=$realTimeCurrent, averageCurrent=$averageCurrent, relativeCapacityPercentage=$relativeCapacityPercentage, absoluteCapacityPercentage=$absoluteCapacityPercentage, theRemainingCapacity=$theRemainingCapacity, fullCapacity=$fullCapacity, numberOfDischargeCycles=$numberOfDischargeCycles, dateOfManufacture=$dateOfManufacture)"
    }
}
