/*
 * Holds a one-byte error code, and the companion constants name codes 1 to 3.
 */
package com.soltavex.support.ble.protocol.base.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class ErrorResult : BufferDeserializable {
    companion object {
        const val ERROR_CRC = 0x01
        const val ERROR_NO_KEY = 0x02
        const val ERROR_KEY_WRONG = 0x03
    }

    var type = 0

    override fun setBuffer(buffer: ByteArray) {
        // Any other length leaves type at its previous value, which is 0 on a new object and
        // matches none of the named codes.
        if (buffer.size != 1) {
            return
        }
        type = BufferConverter(buffer).getU8()
    }

    override fun toString(): String {
        return "ErrorResult(type=$type)"
    }
}
