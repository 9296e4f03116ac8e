/*
 * Decodes a thirteen-byte lock reply: a status byte, then three four-byte values for timestamp,
 * riding time and lock id.
 */
package com.soltavex.support.ble.protocol.wheelchair.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class WcLockResult : BufferDeserializable {
    var isSuccess = false
    var timestamp = 0L
    var ridingTime = 0L
    var lockId = 0L

    override fun setBuffer(buffer: ByteArray) {
        // 13 = 1 + 3×4, so a shorter or longer buffer leaves all four fields unchanged.
        if (buffer.size != 13) {
            return
        }
        val converter = BufferConverter(buffer)

        // A status of zero means success, and any other value gives false.
        isSuccess = converter.u8 == 0
        timestamp = converter.u32.toLong()
        ridingTime = converter.u32.toLong()
        lockId = converter.u32.toLong()
    }

    override fun toString(): String {
        return "WcLockResult(isSuccess=$isSuccess, timestamp=$timestamp, ridingTime=$ridingTime, lockId=$lockId)"
    }
}
