/*
 * Turns the one-byte lock status reply into a flag: only 0x01 sets isUnlok true, and any other
 * value, or a buffer that is not one byte long, leaves it false.
 */
package com.soltavex.support.ble.protocol.hj.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class HJLockStatusResult : BufferDeserializable {
    var isUnlok = false
    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 1) return
        val converter = BufferConverter(buffer)
        isUnlok = converter.getU8().toInt() == 0x01
    }

    override fun toString(): String {
        return "HJLockStatusResult(isUnlok=$isUnlok)"
    }

}
