/*
 * Decodes the ten-byte reply that opens a read: type, total packet count, checksum, device type
 * and a four-byte vifKey, in that order. Other lengths leave every field as before.
 */
package com.soltavex.support.ble.protocol.scooter.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class ScooterStartReadResult : BufferDeserializable {

    var type = 0x00

    var totalPack = 0

    var crc = 0
    var deviceType = 0
    var vifKey = 0L
    override fun setBuffer(buffer: ByteArray) {

        /*
        type:1Byte
        总包数:2Byte
        总包的和校验:2Byte
         */
        if (buffer.size != 10) return
        // The reads take 1 + 2 + 2 + 1 + 4 bytes, which is the ten-byte length required above.
        val bufferConverter = BufferConverter(buffer)

        type = bufferConverter.getU8()
        totalPack = bufferConverter.getU16()
        crc = bufferConverter.getU16()
        deviceType = bufferConverter.getU8()
        vifKey = bufferConverter.getU32()

    }


    override fun toString(): String {
        return "ScooterStartReadResult(type=$type, totalPack=$totalPack, crc=$crc, deviceType=$deviceType, vifKey=$vifKey)"
    }




}
