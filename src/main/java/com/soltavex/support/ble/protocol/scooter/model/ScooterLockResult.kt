/*
 * Decodes a nine-byte lock reply: one success byte followed by two four-byte values, timeIndex and
 * then timestamp. Other lengths are ignored.
 */
package com.soltavex.support.ble.protocol.scooter.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class ScooterLockResult : BufferDeserializable {

    var isSuccess = false

    /**
     * Held as a Long so a full unsigned 32-bit value fits without turning negative.
     */
    var timeIndex = 0L

    var timestamp = 0L

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 9) return
        val bufferConverter = BufferConverter(buffer)

        isSuccess = bufferConverter.getU8() == 0x01
        timeIndex = bufferConverter.getU32()
        timestamp = bufferConverter.getU32()
    }

    override fun toString(): String {
        return "ScooterLockResult(isSuccess=$isSuccess, timeIndex=$timeIndex, timestamp=$timestamp)"
    }


}
