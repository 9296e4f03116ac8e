/*
 * Decodes a meter write acknowledgement as three consecutive unsigned bytes: command, cmd and a
 * result code. toString prints all three.
 */
package com.soltavex.support.ble.protocol.meter.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter2

class MeterWriteResult : BufferDeserializable {
    var command = 0
    var cmd = 0
    var result = 0
    override fun setBuffer(buffer: ByteArray) {
        // With empty input, all three fields keep their value of 0.
        if (buffer.isEmpty()) {
            return
        }
        val converter = BufferConverter2(buffer)
        command = converter.u8
        cmd = converter.u8
        result = converter.u8
    }

    override fun toString(): String {
        return "MeterWriteResult(command=$command, cmd=$cmd, result=$result)"
    }

}
