/*
 * Decodes a two-byte reply into a success flag and a key byte. Other lengths leave the defaults or
 * earlier values.
 */
package com.soltavex.support.ble.protocol.scooter.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class ScooterKeyResult : BufferDeserializable {

    var isSuccess = false

    var key = 0

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 2) return
        val bufferConverter = BufferConverter(buffer)
        // Only a first byte of exactly 0x01 counts as success. 0x00 or any other value gives
        // false.
        isSuccess = bufferConverter.getU8() == 0x01
        key = bufferConverter.getU8()
    }

    override fun toString(): String {
        return "ScooterKeyResult(isSuccess=$isSuccess, key=$key)"
    }

}
