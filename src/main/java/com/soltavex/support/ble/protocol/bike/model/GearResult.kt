/*
 * Decodes gear status in a fixed order: two 16-bit reads for batteryBack and batteryForward, then
 * one byte each for currentGear and setGearState.
 */
package com.soltavex.support.ble.protocol.bike.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class GearResult : BufferDeserializable {
    var batteryBack: Int = 0
    var batteryForward: Int = 0
    var currentGear: Int = 0
    var setGearState: Int = 0
    override fun setBuffer(buffer: ByteArray) {
        // Only an empty buffer is rejected; the reads below take 2 + 2 + 1 + 1 = 6 bytes, and how
        // fewer bytes are handled depends on BufferConverter.
        if (buffer.isEmpty()) return
        val reader = BufferConverter(buffer)
        batteryBack = reader.getU16()
        batteryForward = reader.getU16()
        currentGear = reader.getU8()
        setGearState = reader.getU8()
    }

    override fun toString(): String {
        return "GearResult(batteryBack=$batteryBack, batteryForward=$batteryForward, currentGear=$currentGear, setGearState=$setGearState)"
    }

}
