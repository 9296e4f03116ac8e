/*
 * Holds the power level from a one-byte battery reply; setBuffer reads that byte unsigned and
 * leaves power at 0 when the buffer is not exactly one byte.
 */
package com.soltavex.support.ble.protocol.hj.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class HJBatteryResult : BufferDeserializable {
    var power = 0
    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 1) return
        val converter = BufferConverter(buffer)
        power = converter.getU8().toInt()
    }

    override fun toString(): String {
        return "HJBatteryResult(power=$power)"
    }
}
