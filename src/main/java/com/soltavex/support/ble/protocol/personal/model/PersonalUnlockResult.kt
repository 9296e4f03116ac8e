/*
 * Parses the five-byte unlock reply into a success flag and a timestamp.
 */
package com.soltavex.support.ble.protocol.personal.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class PersonalUnlockResult : BufferDeserializable {
    var isSuccess: Boolean = false
    var timestamp: Long = 0

    override fun setBuffer(buffer: ByteArray) {
        // Any other length keeps the current fields; a first byte of 1 is success, followed by a
        // u32 timestamp.
        if (buffer.size != 5) return
        val bg = BufferConverter(buffer)
        isSuccess = bg.u8 == 1
        timestamp = bg.u32
    }

    override fun toString(): String {
        return "PersonalUnlockResult(isSuccess=$isSuccess, timestamp=$timestamp)"
    }
}
