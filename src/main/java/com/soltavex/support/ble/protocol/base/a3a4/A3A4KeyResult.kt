package com.soltavex.support.ble.protocol.base.a3a4

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class A3A4KeyResult : BufferDeserializable {
    var isSuccess = false
    var key = 0

    override fun toString(): String {
        return "A3A4KeyResult(isSuccess=$isSuccess, key=$key)"
    }

    /**
     * Two bytes: a status where 1 means success, then the key byte.
     */
    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 2) {
            return
        }
        val reader = BufferConverter(buffer)
        isSuccess = reader.getU8() == 1
        key = reader.getU8()
    }
}
