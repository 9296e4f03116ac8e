/*
 * Parses a two-byte reply made of a status byte followed by the key value.
 */
package com.soltavex.support.ble.protocol.base.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class KeyResult : BufferDeserializable {
    var isSuccess = false
    var key = 0

    override fun toString(): String {
        return "KeyResult(isSuccess=$isSuccess, key=$key)"
    }

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 2) {
            return
        }
        val reader = BufferConverter(buffer)
        // Here a status of 1 means success, unlike BooleanResult and UnlockResult, where 0 does.
        isSuccess = reader.getU8() == 1
        key = reader.getU8()
    }
}
