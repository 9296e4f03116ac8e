/*
 * Parses a 5-byte reply into one status byte, where 0 means success, followed by a 32-bit
 * timestamp.
 */
package com.soltavex.support.ble.protocol.base.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class UnlockResult : BufferDeserializable {
    var isSuccess = false
    var timestamp = 0L

    override fun toString(): String {
        return "UnlockResult(isSuccess=$isSuccess, timestamp=$timestamp)"
    }

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 5) {
            // Other sizes leave both fields at their previous values, which are false and 0 on a
            // new object.
            return
        }
        val reader = BufferConverter(buffer)
        isSuccess = reader.getU8() == 0
        timestamp = reader.getU32()
    }
}
