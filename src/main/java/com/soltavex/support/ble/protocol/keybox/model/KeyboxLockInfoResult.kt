package com.soltavex.support.ble.protocol.keybox.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

/**
 * Lock information, laid out as PersonalLockInfoResult: U16 voltage, status (bit 0 unlocked,
 * bit 6 old data present), a reserved byte, main version, minor version, edit count.
 */
class KeyboxLockInfoResult : BufferDeserializable {
    var voltage: Int = 0
    var status: Int = 0
    var isUnlock = false
    var hasOldData = false
    var mainVersion: Int = 0
    var minorVersion: Int = 0
    var numberOfEdits: Int = 0

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 7) return
        val bg = BufferConverter(buffer)
        voltage = bg.u16
        status = bg.u8
        isUnlock = status and 0x01 == 1
        hasOldData = status and 0x40 != 0
        bg.offset(1)
        mainVersion = bg.u8
        minorVersion = bg.u8
        numberOfEdits = bg.u8
    }

    override fun toString(): String {
        return "KeyboxLockInfoResult(voltage=$voltage, status=$status, isUnlock=$isUnlock, hasOldData=$hasOldData, mainVersion=$mainVersion, minorVersion=$minorVersion, numberOfEdits=$numberOfEdits)"
    }
}
