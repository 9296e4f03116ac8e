package com.soltavex.support.ble.protocol.bloom.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

/**
 * The cable lock's status report (cmd 0xFF): byte 0 the report type, byte 1 the state bits,
 * then the battery voltage in millivolts (U16). Bit 3 of the state asks for the key; the low two
 * bits hold the lock state, where bit 1 means unlocked.
 */
class BloomResult : BufferDeserializable {
    var type = 0
    var state = 0
    var voltage = 0

    fun isUnlock(): Boolean = state and 0x02 != 0

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size < 2) {
            return
        }
        val reader = BufferConverter(buffer)
        type = reader.getU8()
        state = reader.getU8()
        if (buffer.size >= 4) {
            voltage = reader.getU16()
        }
    }

    override fun toString(): String {
        return "BloomResult(type=$type, state=$state, unlock=${isUnlock()}, voltage=$voltage)"
    }
}
