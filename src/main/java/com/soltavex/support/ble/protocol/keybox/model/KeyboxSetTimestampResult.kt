/*
 * Reads a one-byte timestamp-setting reply as a success flag, which is true only when the byte
 * equals 1.
 */
package com.soltavex.support.ble.protocol.keybox.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class KeyboxSetTimestampResult : BufferDeserializable {
    var isSuccess = false

    override fun setBuffer(buffer: ByteArray) {
        // A buffer of any other length is ignored and isSuccess stays as it was, which is false by
        // default.
        if (buffer.size != 1) return
        val converter = BufferConverter(buffer)
        isSuccess = converter.getU8() == 1
    }

    override fun toString(): String {
        return "KeyboxSetTimestampResult(isSuccess=$isSuccess)"
    }
}
