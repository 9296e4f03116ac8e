/*
 * Decodes a nine-byte lock reply into a status flag followed by two four-byte values, timestamp
 * and then ridingTime; other lengths leave all fields untouched.
 */
package com.soltavex.support.ble.protocol.bike.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class BLLockResult : BufferDeserializable {
    //0x00操作成功
    var isSuccess: Boolean = false
    var timestamp: Long = 0
    var ridingTime: Long = 0

    override fun setBuffer(buffer: ByteArray) {
        // Nine is 1 + 4 + 4: the status byte plus the two U32 reads below.
        if (buffer.size != 9) return
        val reader = BufferConverter(buffer)
        isSuccess = reader.getU8() == 0
        timestamp = reader.getU32()
        ridingTime = reader.getU32()
    }

    override fun toString(): String {
        return "BLLockResult(isUnlock=$isSuccess, timestamp=$timestamp, ridingTime=$ridingTime)"
    }

}
