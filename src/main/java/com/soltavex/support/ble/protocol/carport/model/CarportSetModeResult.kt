/*
 * Stores the one-byte mode reported back after a set-mode request.
 */
package com.soltavex.support.ble.protocol.carport.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class CarportSetModeResult : BufferDeserializable {
    var mode: Int = 0

    override fun setBuffer(buffer: ByteArray) {
        // A wrong-length buffer leaves mode unchanged, and the byte is stored raw, with no range
        // check.
        if (buffer.size != 1) {
            return
        }
        val converter = BufferConverter(buffer)
        mode = converter.u8
    }

    override fun toString(): String {
        return "CarportSetModeResult(mode=$mode)"
    }
}
