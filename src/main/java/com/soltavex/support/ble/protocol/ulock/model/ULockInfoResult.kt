/*
 * Parses the lock's status reply into the unlock state, the voltage, an old-data flag and a
 * timestamp.
 */
package com.soltavex.support.ble.protocol.ulock.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class ULockInfoResult : BufferDeserializable {
    var isUnlock: Boolean = false
    var voltage: Int = 0
    var hasOldData: Boolean = false
    var timestamp: Long = 0x0000

    override fun setBuffer(buffer: ByteArray) {
        // Seven bytes match three u8 reads and one u32 read. Any other length returns early and
        // keeps the defaults.
        if (buffer.size != 7) return

        BufferConverter(buffer).apply {
            // A byte of 0 means true here and for hasOldData, so any nonzero byte reads as false.
            isUnlock = u8 == 0
            voltage = u8
            hasOldData = u8 == 0
            timestamp = u32
        }
    }

    override fun toString(): String {
        return "ULockInfoResult(isUnlock=$isUnlock, voltage=$voltage, hasOldData=$hasOldData, timestamp=$timestamp)"
    }
}
