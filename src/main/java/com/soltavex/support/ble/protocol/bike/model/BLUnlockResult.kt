/*
 * Decodes a five-byte unlock reply, one status byte and then a four-byte timestamp; other lengths
 * are ignored, and both fields keep their prior values.
 */
package com.soltavex.support.ble.protocol.bike.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class BLUnlockResult : BufferDeserializable {
    var isSuccess: Boolean = false
    var timestamp: Long = 0

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 5) return
        val reader = BufferConverter(buffer)
        // Status byte 0 gives isSuccess true; any nonzero value, such as 1, gives false.
        isSuccess = reader.getU8() == 0
        timestamp = reader.getU32()
    }

    override fun toString(): String {
        return "BLUnlockResult(isSuccess=$isSuccess, timestamp=$timestamp)"
    }


}
