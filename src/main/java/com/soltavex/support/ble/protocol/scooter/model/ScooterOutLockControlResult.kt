/*
 * Decodes a two-byte reply. The first byte is the operation code, and the second becomes
 * isSuccess, which is true only when it equals 0x01. Other lengths are ignored.
 */
package com.soltavex.support.ble.protocol.scooter.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class ScooterOutLockControlResult : BufferDeserializable {

    var operation = 0x00

    var isSuccess = false

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 2) return
        val bufferConvert = BufferConverter(buffer)

        operation = bufferConvert.getU8()
        isSuccess = bufferConvert.getU8() == 0x01
    }

    override fun toString(): String {
        return "ScooterOutLockControlResult(operation=$operation, isSuccess=$isSuccess)"
    }


}
