/*
 * Decodes a seven-byte wheelchair status reply into lock state, voltage, an old-data flag and a
 * timestamp, read in byte order.
 */
package com.soltavex.support.ble.protocol.wheelchair.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class WcInfoResult : BufferDeserializable {
    var isUnlock = false
    var voltage = 0
    var hasOldData = false
    var timestamp = 0L

    override fun setBuffer(buffer: ByteArray) {
        // The layout is 1+1+1+4 bytes, and any other length leaves every field at its previous
        // value.
        if (buffer.size != 7) {
            return
        }
        val converter = BufferConverter(buffer)

        // A zero byte means unlocked, and any other value gives false.
        isUnlock = converter.u8 == 0
        voltage = converter.u8
        hasOldData = converter.u8 == 0
        timestamp = converter.u32.toLong()
    }

    override fun toString(): String {
        return "WcInfoResult(isUnlock=$isUnlock, voltage=$voltage, hasOldData=$hasOldData, timestamp=$timestamp)"
    }
}
