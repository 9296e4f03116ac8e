/*
 * Parses the nine-byte lock reply into a result byte and two 32-bit values.
 */
package com.soltavex.support.ble.protocol.personal.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class PersonalLockResult : BufferDeserializable {
    var isSuccess = false
    var timeIndex: Long = 0
    var timestamp: Long = 0

    override fun setBuffer(buffer: ByteArray) {
        // Any other length keeps the current fields; a first byte of 1 is success, and timeIndex
        // and timestamp follow as u32 values in that order.
        if (buffer.size != 9) return
        val bg = BufferConverter(buffer)
        isSuccess = bg.u8 == 1
        timeIndex = bg.u32
        timestamp = bg.u32
    }

    override fun toString(): String {
        return "PersonalLockResult(isSuccess=$isSuccess, timeIndex=$timeIndex, timestamp=$timestamp)"
    }
}
