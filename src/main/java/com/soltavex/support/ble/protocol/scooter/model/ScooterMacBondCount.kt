/*
 * Decodes a one-byte payload holding the bond count. An empty or longer buffer leaves the count
 * unchanged, which is 0 if it was never set.
 */
package com.soltavex.support.ble.protocol.scooter.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class ScooterMacBondCount : BufferDeserializable {

    var bondCount = 0

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 1) return
        val bufferConverter = BufferConverter(buffer)

        bondCount = bufferConverter.getU8()
    }

    override fun toString(): String {
        return "ScooterMacBondCount(bondCount=$bondCount)"
    }


}
