/*
 * Decodes a one-byte alert reply into a success flag.
 */
package com.soltavex.support.ble.protocol.keybox.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class KeyboxAlertResult : BufferDeserializable {

    var isSuccess = false

    override fun setBuffer(buffer: ByteArray) {
        // Any other length leaves isSuccess unchanged, which is false on a new object.
        if (buffer.size != 1) return
        val converter = BufferConverter(buffer)
        // Only a byte of 1 counts as success, so 0 or 2 both give false.
        isSuccess = converter.getU8() == 1
    }

    override fun toString(): String {
        return "KeyboxAlertResult(isSuccess=$isSuccess)"
    }
}
