/*
 * Parses a 9-byte reply into a total pack count, a 16-bit CRC value and a device type byte.
 */
package com.soltavex.support.ble.protocol.base.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter
import com.soltavex.support.ble.utils.HexString

class StartReadResult : BufferDeserializable {
    var totalPack = 0
    var crc = 0
    var deviceType = 0

    override fun toString(): String {
        return "StartReadResult(totalPack=$totalPack, crc=${HexString.valueOf(crc)}, deviceType=${HexString.valueOf(deviceType)})"
    }

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 9) {
            return
        }
        // Fields come from the first five bytes, read as 2, 2 and 1 bytes. Buffers of any other
        // size leave every field unchanged.
        val reader = BufferConverter(buffer)
        totalPack = reader.getU16()
        crc = reader.getU16()
        deviceType = reader.getU8()
    }
}
