/*
 * Parses a 12-byte reply into three 32-bit values, read in the order timestamp, useTime, uid.
 */
package com.soltavex.support.ble.protocol.base.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class OldDataResult : BufferDeserializable {
    var timestamp = 0L
    var useTime = 0L
    var uid = 0L

    override fun toString(): String {
        return "OldDataResult(timestamp=$timestamp, useTime=$useTime, uid=$uid)"
    }

    override fun setBuffer(buffer: ByteArray) {
        // Any other size leaves all three fields at their previous values, which are 0 on a new
        // object.
        if (buffer.size != 12) {
            return
        }
        val reader = BufferConverter(buffer)
        timestamp = reader.getU32()
        useTime = reader.getU32()
        uid = reader.getU32()
    }
}
