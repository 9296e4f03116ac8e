/*
 * Decodes a one-byte reply into key; buffers of any other length are skipped, so a new object
 * still reports key as 0.
 */
package com.soltavex.support.ble.protocol.bike.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class BLKeyResult : BufferDeserializable {
    var key: Int = 0
    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 1) return
        val reader = BufferConverter(buffer)
        key = reader.getU8()
    }

    override fun toString(): String {
        return "BLKeyResult(key=$key)"
    }

}
