/*
 * Parses the 5-byte unlock reply, using the same layout as BoxLockResult: a success byte, then a
 * 32-bit timestamp.
 */
package com.soltavex.support.ble.protocol.box.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class BoxUnlockResult : BufferDeserializable {

    // 是否成功
    var isSuccess = false

    var timestamp = 0L

    override fun setBuffer(buffer: ByteArray) {

        // Other lengths return early and keep the defaults of false and 0; for example, a 4-byte
        // reply reports no success.
        if (buffer.size != 5) {
            return
        }

        val deserialize = BufferConverter(buffer)

        // Any flag value other than 1 reads as failure.
        isSuccess = deserialize.getU8() == 1

        timestamp = deserialize.getU32()
    }

    override fun toString(): String {
        return "BoxUnlockResult(" +
            "isSuccess=$isSuccess, " +
            "timestamp=$timestamp" +
            ")"
    }
}
