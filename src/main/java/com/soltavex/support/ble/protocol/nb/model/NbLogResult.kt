/*
 * Parses the reply to a log read into a type byte and a status byte.
 */
package com.soltavex.support.ble.protocol.nb.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class NbLogResult : BufferDeserializable {
    var type: Int = 0

    var isSuccess: Boolean = false

    override fun setBuffer(buffer: ByteArray) {
        // Any other length keeps the current fields; a status byte of 0 means success, and any
        // other value means failure.
        if (buffer.size != 2) return
        val bg = BufferConverter(buffer)
        type = bg.u8
        isSuccess = bg.u8 == 0
    }

    override fun toString(): String {
        return "ReadResult(type=$type, isSuccess=$isSuccess)"
    }
}
