/*
 * Decodes a two-byte reply into an operation code and then a status byte. Any other length leaves
 * both fields unchanged.
 */
package com.soltavex.support.ble.protocol.scooter.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class ScooterBatteryLockStatusResult : BufferDeserializable {

    var operation = 0

    var status = 0

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 2) return
        val bufferConverter = BufferConverter(buffer)
        operation = bufferConverter.getU8()
        // Status is kept as the raw byte value rather than turned into a boolean.
        status = bufferConverter.getU8()
    }

    override fun toString(): String {
        return "ScooterBatteryLockStatusResult(operation=$operation, status=$status)"
    }

}
