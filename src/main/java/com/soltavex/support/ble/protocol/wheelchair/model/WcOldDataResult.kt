/*
 * Decodes a twelve-byte record of three four-byte values, read in order: timestamp, use time and
 * uid.
 */
package com.soltavex.support.ble.protocol.wheelchair.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class WcOldDataResult : BufferDeserializable {
    var timestamp = 0L
    var useTime = 0L
    var uid = 0L

    override fun setBuffer(buffer: ByteArray) {
        // 12 = 3×4 bytes, and any other size returns quietly with no field changed.
        if (buffer.size != 12) {
            return
        }
        val converter = BufferConverter(buffer)

        timestamp = converter.u32.toLong()
        useTime = converter.u32.toLong()
        uid = converter.u32.toLong()
    }

    override fun toString(): String {
        return "WcOldDataResult(timestamp=$timestamp, useTime=$useTime, uid=$uid)"
    }
}
