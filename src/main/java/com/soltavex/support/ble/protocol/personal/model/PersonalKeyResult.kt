/*
 * Parses the two-byte reply to the key request.
 */
package com.soltavex.support.ble.protocol.personal.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class PersonalKeyResult : BufferDeserializable {

    var isSuccess: Boolean = false

    var key: Int = 0

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 2) return
        val bg = BufferConverter(buffer)
        // A first byte of 1 means success; the second byte is kept as key, from 0 to 255, even
        // when the first byte is not 1.
        isSuccess = bg.u8 == 1
        key = bg.u8
    }

    override fun toString(): String {
        return "PersonalKeyResult(isSuccess=$isSuccess, key=$key)"
    }
}
