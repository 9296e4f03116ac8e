/*
 * Decodes a seven-byte wristband info reply into voltage, step count, main and minor version and
 * an edit count.
 */
package com.soltavex.support.ble.protocol.wristband.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class WristBandInfoResult : BufferDeserializable {
    var voltage = 0
    var step = 0
    var mainVersion = 0
    var minorVersion = 0
    var numberOfEdits = 0

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 7) {
            return
        }
        val converter = BufferConverter(buffer)

        voltage = converter.u8
        // step takes two bytes and the next byte is skipped, so 1+2+1+1+1+1 = 7 matches the size
        // check.
        step = converter.u16
        converter.offset(1)
        mainVersion = converter.u8
        minorVersion = converter.u8
        numberOfEdits = converter.u8
    }

    override fun toString(): String {
        return "ScooterLockInfoResult(voltage=$voltage, step=$step, mainVersion=$mainVersion, minorVersion=$minorVersion, numberOfEdits=$numberOfEdits)"
    }
}
