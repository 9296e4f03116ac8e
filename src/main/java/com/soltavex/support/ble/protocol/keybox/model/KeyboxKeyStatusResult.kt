/*
 * Reads a single-byte key status value from a reply buffer.
 */
package com.soltavex.support.ble.protocol.keybox.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class KeyboxKeyStatusResult : BufferDeserializable {
    var keyStatus = 0

    override fun setBuffer(buffer: ByteArray) {
        // A buffer that is not exactly one byte is ignored, so keyStatus keeps its previous value,
        // which starts at 0.
        if (buffer.size != 1) return
        val converter = BufferConverter(buffer)
        // The status is stored raw and is not split into bits here.
        keyStatus = converter.getU8()
    }

    override fun toString(): String {
        return "KeyboxKeyStatusResult(keyStatus=$keyStatus)"
    }
}
