package com.soltavex.support.ble.protocol.meter.zy

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter2

class ZyBatteryInfo:BufferDeserializable {

    // 电池包内部温度
    var temperature = 0

    // Voltage
    var voltage = ""

    // Real-time current
    var realtimeCurrent = ""

    // Average current
    var averageCurrent = ""

    // Relative capacity percentage
    var relativeCapacityPercentage = 0

    // Absolute capacity percentage
    var absoluteCapacityPercentage = 0

    //  The remaining capacity
    var remainingCapacity = ""

    //  Full capacity
    var fullCapacity = ""

    // Number of discharge cycles
    var dischargeCycles = 0

    // Date of manufacture
    var dateOfManufacture = 0

    var data = byteArrayOf()

    /**
     * Uses the same 27-byte layout as ZyBMS: 2+4+4+4+1+1+4+4+1+2. The 32-bit values are kept as
     * decimal strings, the rest as Int.
     */
    override fun setBuffer(buffer: ByteArray) {
        // An empty buffer returns early and keeps the previous values instead of resetting them.
        if (buffer.isEmpty()) {
            return
        }
        val converter = BufferConverter2(buffer)

        temperature = converter.getU16() // 电池包内部温度

        voltage = converter.getU32().toString() // Voltage

        realtimeCurrent = converter.getU32().toString() // Real-time current

        averageCurrent = converter.getU32().toString() // Average current

        relativeCapacityPercentage = converter.getU8()  // Relative capacity percentage

        absoluteCapacityPercentage = converter.getU8()  // Absolute capacity percentage

        remainingCapacity = converter.getU32().toString() // The remaining capacity

        fullCapacity = converter.getU32().toString()  //  Full capacity

        dischargeCycles = converter.getU8()         // Number of discharge cycles

        dateOfManufacture = converter.getU16() // Date of manufacture

    }

    override fun toString(): String {
        return "ZyBatteryInfo"
    }
}
