/*
 * Reads a one-byte status reply in which a first byte of 0 means success.
 */
package com.soltavex.support.ble.protocol.base.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class BooleanResult : BufferDeserializable {
    var isSuccess = false

    override fun toString(): String {
        return "Boolean Result(isSuccess=$isSuccess)"
    }

    override fun setBuffer(buffer: ByteArray) {
        // An empty buffer leaves isSuccess unchanged, which is false on a new object.
        if (buffer.isEmpty()) {
            return
        }
        isSuccess = BufferConverter(buffer).getU8() == 0
    }
}
