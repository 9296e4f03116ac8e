/*
 * Parses the seven-byte lock information reply into voltage, status flags, version numbers and
 * edit count.
 */
package com.soltavex.support.ble.protocol.personal.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class PersonalLockInfoResult : BufferDeserializable {
    var voltage: Int = 0
    var status: Int = 0
    var isUnlock = false
    var hasOldData = false
    var mainVersion: Int = 0
    var minorVersion: Int = 0
    var numberOfEdits: Int = 0
    override fun setBuffer(buffer: ByteArray) {
        // The layout is u16 voltage, u8 status, one skipped byte, then three u8 fields, so 2+1+1+3
        // = 7 bytes; any other length leaves the fields unchanged.
        if (buffer.size != 7) return
        val bg = BufferConverter(buffer)
        voltage = bg.u16
        status = bg.u8
        // status is a bit field: bit 0 = unlocked, bit 6 = old data present
        isUnlock = status and 0x01 == 1
        hasOldData = status and 0x40 != 0
        bg.offset(1)
        mainVersion = bg.u8
        minorVersion = bg.u8
        numberOfEdits = bg.u8
    }

    override fun toString(): String {
        return "PersonalLockInfoResult(voltage=$voltage, status=$status, isUnlock=$isUnlock, hasOldData=$hasOldData, mainVersion=$mainVersion, minorVersion=$minorVersion, numberOfEdits=$numberOfEdits)"
    }
}
