/*
 * Parses the one-byte reply to an RFID delete.
 */
package com.soltavex.support.ble.protocol.personal.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class DeleteRFIDResult : BufferDeserializable {

    var isSuccess: Boolean = false

    override fun setBuffer(buffer: ByteArray) {
        // Any other length leaves isSuccess unchanged; only a byte value of 1 counts as success.
        if (buffer.size != 1) return
        val bg = BufferConverter(buffer)
        isSuccess = bg.u8 == 1
    }

    override fun toString(): String {
        return "DeleteRFIDResult(isSuccess=$isSuccess)"
    }
}
