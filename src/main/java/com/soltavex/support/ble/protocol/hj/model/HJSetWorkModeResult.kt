/*
 * Reads the one-byte reply to setting the work mode: 0x00 means success, while any other byte or a
 * wrong-length buffer leaves isSuccess false.
 */
package com.soltavex.support.ble.protocol.hj.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class HJSetWorkModeResult : BufferDeserializable {
    var isSuccess = false
    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 1) return
        val converter = BufferConverter(buffer)
        isSuccess = converter.getU8().toInt() == 0x00
    }

    override fun toString(): String {
        return "HJSetWorkModeResult(isSuccess=$isSuccess)"
    }

}
