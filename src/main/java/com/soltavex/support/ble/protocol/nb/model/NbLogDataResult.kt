/*
 * Holds one log payload from the NB device, both as raw bytes and as text decoded from UTF-8.
 */
package com.soltavex.support.ble.protocol.nb.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter
import com.soltavex.support.ble.utils.HexString
import kotlin.text.Charsets

class NbLogDataResult : BufferDeserializable {
    var data: ByteArray = byteArrayOf()
    var logStr: String = ""

    override fun setBuffer(buffer: ByteArray) {
        // An empty buffer leaves data and logStr at their current values.
        if (buffer.isEmpty()) return
        // Takes every byte but the last, so a 10-byte buffer gives 9 data bytes.
        data = BufferConverter(buffer).getBytes(buffer.size - 1)

        logStr = data.toString(Charsets.UTF_8)
    }

    override fun toString(): String {
        return "ReadResult(data=${HexString.valueOf(data)}, logStr=$logStr)"
    }
}
