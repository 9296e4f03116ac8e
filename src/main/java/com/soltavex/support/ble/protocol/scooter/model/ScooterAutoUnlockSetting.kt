/*
 * Decodes a six-byte auto lock/unlock settings payload into six integer fields, one byte per field
 * in declaration order. A buffer of any other length is ignored, so the fields keep their defaults
 * or the values from an earlier setBuffer call.
 */
package com.soltavex.support.ble.protocol.scooter.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class ScooterAutoUnlockSetting : BufferDeserializable {

    var unlockStatus = 0x00

    var unlockDistance = 0

    var lockStatus = 0x00

    var lockWay = 0x00

    var lockDistance = 0

    var lockDelay = 0

    override fun setBuffer(buffer: ByteArray) {
        // Six one-byte reads need exactly six bytes. For example, a seven-byte buffer returns here
        // with nothing changed.
        if (buffer.size != 6) return
        val converter = BufferConverter(buffer)
        unlockStatus = converter.getU8()
        unlockDistance = converter.getU8()
        lockStatus = converter.getU8()
        lockWay = converter.getU8()
        lockDistance = converter.getU8()
        lockDelay = converter.getU8()
    }

    override fun toString(): String {
        return "ScooterAutoUnlockSetting(unlockStatus=$unlockStatus, unlockDistance=$unlockDistance, lockStatus=$lockStatus, lockWay=$lockWay, lockDistance=$lockDistance, lockDelay=$lockDelay)"
    }


}
