/*
 * Reads a one-byte random code config reply as a success flag.
 */
package com.soltavex.support.ble.protocol.keybox.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class KeyboxRandomCodeConfigResult : BufferDeserializable {
    var isSuccess = false
    override fun setBuffer(buffer: ByteArray) {
        // A buffer of any other length returns early, so isSuccess keeps its prior value.
        if (buffer.size != 1) return
        val converter = BufferConverter(buffer)
        // Only the value 1 sets success.
        isSuccess = (converter.getU8() == 1)
    }

    override fun toString(): String {
        return "KeyboxRandomCodeConfigResult(isSuccess=$isSuccess)"
    }


}
