/*
 * Decodes a five-byte unlock reply: one success byte, true only for 0x01, then a four-byte
 * timestamp stored as a Long. Any other length is ignored.
 */
package com.soltavex.support.ble.protocol.scooter.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class ScooterUnlockResult : BufferDeserializable {

    var isSuccess = false

    var timestamp = 0L

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 5) return
        val bufferConverter = BufferConverter(buffer)

        isSuccess = bufferConverter.getU8() == 0x01
        timestamp = bufferConverter.getU32()
    }

    override fun toString(): String {
        return "ScooterUnlockResult(isSuccess=$isSuccess, timestamp=$timestamp)"
    }


}
