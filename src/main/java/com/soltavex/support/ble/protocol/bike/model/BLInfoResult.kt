/*
 * Decodes a seven-byte status reply by reading three single bytes and then one four-byte
 * timestamp, in that order, from one BufferConverter; any other length leaves every field
 * unchanged.
 */
package com.soltavex.support.ble.protocol.bike.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class BLInfoResult : BufferDeserializable {
    var isUnlock: Boolean = false
    var voltage: Int = 0
    var hasOldData: Boolean = false
    var timestamp: Long = 0
    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 7) return
        val reader = BufferConverter(buffer)
        // A zero byte means true here, so a first byte of 1 sets isUnlock false; hasOldData
        // follows the same rule.
        isUnlock = reader.getU8() == 0
        voltage = reader.getU8()
        hasOldData = reader.getU8() == 0
        timestamp = reader.getU32()
    }

    override fun toString(): String {
        return "BLInfoResult(isUnlock=$isUnlock, voltage=$voltage, hasOldData=$hasOldData, timestamp=$timestamp)"
    }

}
