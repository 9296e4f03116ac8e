/*
 * Parses the stored record read from the lock into a timestamp, a use time and a uid.
 */
package com.soltavex.support.ble.protocol.ulock.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class ULockOldDataResult : BufferDeserializable {
    var timestamp: Long = 0x0000
    var useTime: Long = 0x0000
    var uid: Long = 0x0000

    override fun setBuffer(buffer: ByteArray) {
        // Twelve bytes match three u32 reads. Any other length leaves all three fields at zero.
        if (buffer.size != 12) return

        BufferConverter(buffer).apply {
            timestamp = u32
            useTime = u32
            uid = u32
        }
    }

    override fun toString(): String {
        return "ULockOldDataResult(timestamp=$timestamp, useTime=$useTime, uid=$uid)"
    }
}
