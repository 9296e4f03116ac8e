/*
 * Splits a meter read response into a leading command byte, a second cmd byte and the remaining
 * payload. toString shows that payload as hex.
 */
package com.soltavex.support.ble.protocol.meter.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter2
import com.soltavex.support.ble.utils.HexString

class MeterReadResult : BufferDeserializable {
    var command = 0
    var cmd = 0
    var data = byteArrayOf()

    override fun setBuffer(buffer: ByteArray) {
        // With an empty buffer, command and cmd stay 0 and data stays empty.
        if (buffer.isEmpty()) {
            return
        }
        val converter = BufferConverter2(buffer)
        command = converter.u8
        cmd = converter.u8
        // Takes every byte after the two header bytes, so a 6-byte buffer gives 4 data bytes.
        data = converter.getBytes(buffer.size - 2)
    }

    override fun toString(): String {
        return "MeterReadResult(command=$command, cmd=$cmd, data=${HexString.valueOf(data)})"
    }
}
