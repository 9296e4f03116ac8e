/*
 * Decodes a two-byte reply and keeps only its first byte as operation. A buffer that is not
 * exactly two bytes leaves operation unchanged.
 */
package com.soltavex.support.ble.protocol.scooter.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class ScooterRGBTestResult : BufferDeserializable {

    var operation = 0x00

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 2) return
        val bufferConvert = BufferConverter(buffer)

        operation = bufferConvert.getU8()
    }

    override fun toString(): String {
        return "ScooterRGBTestResult(operation=$operation)"
    }

}
