/*
 * Parses the reply to the lock command into a success flag, a timestamp and a riding time.
 */
package com.soltavex.support.ble.protocol.ulock.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class ULockLockResult: BufferDeserializable {

    var isSuccess: Boolean = false

    var timestamp: Long = 0x0000

    var ridingTime: Long = 0x0000

    override fun setBuffer(buffer: ByteArray) {
        // Nine bytes match one u8 and two u32 reads. Any other length keeps the defaults.
        if(buffer.size != 9) return

        BufferConverter(buffer).apply {
            // Success is a status byte of 0, and any nonzero value gives false.
            isSuccess = u8 == 0
            timestamp = u32
            ridingTime = u32
        }
    }

    override fun toString(): String {
        return "ULockLockResult(isUnlock=$isSuccess, timestamp=$timestamp, ridingTime=$ridingTime)"
    }
}
