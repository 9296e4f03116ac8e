/*
 * Parses one record returned by the old-data request into timestamp, use time and uid.
 */
package com.soltavex.support.ble.protocol.personal.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class PersonalOldDataResult : BufferDeserializable {
    var timestamp: Long = 0
    var useTime: Long = 0
    var uid: Long = 0

    override fun setBuffer(buffer: ByteArray) {
        // Exactly 12 bytes are read as three u32 values in order; any other length keeps the
        // current fields.
        if (buffer.size != 12) return
        val bg = BufferConverter(buffer)
        timestamp = bg.u32
        useTime = bg.u32
        uid = bg.u32
    }

    override fun toString(): String {
        return "PersonalOldDataResult(timestamp=$timestamp, useTime=$useTime, uid=$uid)"
    }
}
