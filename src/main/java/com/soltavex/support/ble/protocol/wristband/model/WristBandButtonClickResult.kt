/*
 * Holds the click type byte from a one-byte button-click message.
 */
package com.soltavex.support.ble.protocol.wristband.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class WristBandButtonClickResult : BufferDeserializable {
    var type = 0

    override fun setBuffer(buffer: ByteArray) {
        // Buffers of the wrong length are ignored, so type stays 0 on a new object.
        if (buffer.size != 1) {
            return
        }
        type = BufferConverter(buffer).u8
    }

    override fun toString(): String {
        return "WristBandButtonClickResult(type=$type)"
    }
}
