/*
 * Accepts only a two-byte reply and stores its first byte as power; the second byte is never read,
 * and other lengths leave power unchanged.
 */
package com.soltavex.support.ble.protocol.bike.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class BLPowerResult : BufferDeserializable {
    var power: Int = 0
    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 2) return
        val reader = BufferConverter(buffer)
        power = reader.getU8()
    }

    override fun toString(): String {
        return "BLPowerResult(power=$power)"
    }
}
