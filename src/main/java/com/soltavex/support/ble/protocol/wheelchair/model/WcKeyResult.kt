/*
 * Holds the single key byte taken from a one-byte reply.
 */
package com.soltavex.support.ble.protocol.wheelchair.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class WcKeyResult : BufferDeserializable {
    var key = 0

    override fun setBuffer(buffer: ByteArray) {
        // Other lengths are ignored, so key keeps its old value, which is 0 on a new object.
        if (buffer.size != 1) {
            return
        }
        key = BufferConverter(buffer).u8
    }

    override fun toString(): String {
        return "WcKeyResult(key=$key)"
    }
}
