/*
 * Parses one 18-byte reply into a 16-bit pack number followed by exactly 16 data bytes.
 */
package com.soltavex.support.ble.protocol.base.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter
import com.soltavex.support.ble.utils.HexString

class ReadResult : BufferDeserializable {
    var pack = 0
    var data = byteArrayOf()

    override fun toString(): String {
        return "ReadResult(pack=$pack, data=${HexString.valueOf(data)})"
    }

    override fun setBuffer(buffer: ByteArray) {
        // A shorter or longer buffer is ignored, so a new object keeps pack 0 and empty data.
        if (buffer.size != 18) {
            return
        }
        val reader = BufferConverter(buffer)
        pack = reader.getU16()
        data = reader.getBytes(16)
    }
}
