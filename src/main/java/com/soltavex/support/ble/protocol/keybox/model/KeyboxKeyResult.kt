/*
 * Decodes a two-byte key reply: a success flag followed by a key number.
 */
package com.soltavex.support.ble.protocol.keybox.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class KeyboxKeyResult : BufferDeserializable {
    var isSuccess = false
    var key = 0

    override fun setBuffer(buffer: ByteArray) {
        // A buffer of any other length returns early and keeps the prior values.
        if (buffer.size != 2) return
        val converter = BufferConverter(buffer)
        // The read order matters because the first byte is the flag and the second is the key, so
        // [1, 3] gives success with key 3.
        isSuccess = converter.getU8() == 1
        key = converter.getU8()
    }

    override fun toString(): String {
        return "KeyboxKeyResult(isSuccess=$isSuccess, key=$key)"
    }
}
