/*
 * Decodes a 10-byte start-read reply into type, pack count, crc, device type and a key value, read
 * in that fixed order by one BufferConverter.
 */
package com.soltavex.support.ble.protocol.carport.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class CarportStartReadResult : BufferDeserializable {
    var type: Int = 0
    var totalPack: Int = 0
    var crc: Int = 0
    var deviceType: Int = 0
    var vifKey: Long = 0

    override fun setBuffer(buffer: ByteArray) {
        // Other lengths return early and keep the old values; type, totalPack, crc and deviceType
        // come in the same order as the leading parameters of FingerCommands.startWrite.
        if (buffer.size != 10) {
            return
        }
        val converter = BufferConverter(buffer)
        type = converter.u8
        totalPack = converter.u16
        crc = converter.u16
        deviceType = converter.u8
        vifKey = converter.u32
    }

    override fun toString(): String {
        return "CarportStartReadResult(type=$type, totalPack=$totalPack, crc=$crc, deviceType=$deviceType, vifKey=$vifKey)"
    }
}
