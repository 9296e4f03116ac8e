/*
 * Decodes a six-byte lock reply made of a flag byte, a key status byte and a 32-bit timestamp,
 * then splits the status into three usage flags.
 */
package com.soltavex.support.ble.protocol.keybox.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class KeyboxLockResult : BufferDeserializable {
    var isSuccess: Boolean = false
    var keyStatus = 0
    var isUse1: Boolean = false
    var isUse2: Boolean = false
    var isUse3: Boolean = false
    var timestamp: Long = 0

    override fun setBuffer(buffer: ByteArray) {
        // The reply is 1 + 1 + 4 bytes, and any other length leaves every field unchanged.
        if (buffer.size != 6) return
        val converter = BufferConverter(buffer)
        isSuccess = (converter.getU8() == 1)
        keyStatus = converter.getU8()
        timestamp = converter.getU32()

        // Each flag tests one bit of keyStatus, so status 5 (binary 101) sets isUse1 and isUse3
        // but leaves isUse2 false.
        isUse1 = (keyStatus and 0x01) == 1
        isUse2 = (keyStatus and 0x02) == 2
        isUse3 = (keyStatus and 0x04) == 4
    }

    override fun toString(): String {
        return "KeyboxLockResult(isSuccess=$isSuccess, keyStatus=$keyStatus, isUse1=$isUse1, isUse2=$isUse2, isUse3=$isUse3, timestamp=$timestamp)"
    }
}
