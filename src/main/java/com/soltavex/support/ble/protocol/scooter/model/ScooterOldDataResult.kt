/*
 * Decodes a twelve-byte record as three consecutive four-byte values: timestamp, useTime, then
 * uid. Any other length leaves the fields as they were.
 */
package com.soltavex.support.ble.protocol.scooter.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class ScooterOldDataResult : BufferDeserializable {

    var timestamp = 0L

    var useTime = 0L

    var uid = 0L

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 12) return
        val bufferConverter = BufferConverter(buffer)
        // The read order fixes the layout: bytes 0-3, 4-7 and 8-11.
        timestamp = bufferConverter.getU32()
        useTime = bufferConverter.getU32()
        uid = bufferConverter.getU32()
    }

    override fun toString(): String {
        return "ScooterOldDataResult(timestamp=$timestamp, useTime=$useTime, uid=$uid)"
    }


}
