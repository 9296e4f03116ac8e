/*
 * Parses an OTA upgrade request into two command bytes, a 32-bit start value, data and packet
 * lengths, and an optional index. At least 10 bytes (1+1+4+2+2) are needed, or nothing is set. The
 * trailing u16 index is read only when 12 or more bytes arrive.
 */
package com.soltavex.support.ble.protocol.meter.bf

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter2

class BfOtaRequest:BufferDeserializable {
    var command: Int = 0
    var cmd: Int = 0
    var currentPack: Int = 0
    var dataStart:Long = 0
    var dataLength:Int = 0
    var packLength: Int = 0
    var dataIndex: Int = 0
    var data: ByteArray = ByteArray(0)


    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size < 10) return

        data = buffer

        val converter = BufferConverter2(buffer)

        command = converter.u8
        cmd = converter.u8
        dataStart = converter.u32
        // currentPack is dataStart narrowed to Int, so start values of 2^31 or more wrap to
        // negative numbers.
        currentPack = dataStart.toInt()
        dataLength = converter.u16
        packLength= converter.u16
        if (data.size >= 12) {
            dataIndex = converter.u16
        }

    }

    override fun toString(): String {
        return "IOT升级请求（command=${command},cmd=${cmd},currentPack=${currentPack},dataStart=${dataStart},dataLength=${dataLength},packLength=$packLength)"
    }
}
