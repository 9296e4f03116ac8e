/*
 * Reads a one-byte reply to a device key change into isSuccess through setBuffer.
 */
package com.soltavex.support.ble.protocol.carport.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class CarportModifyDeviceKeyResult : BufferDeserializable {

    var isSuccess: Boolean = false

    override fun setBuffer(buffer: ByteArray) {
        // Other lengths are ignored; isSuccess is true only for status 1, so 0 or 2 read as
        // failure.
        if (buffer.size != 1) {
            return
        }
        val converter = BufferConverter(buffer)

        val status = converter.u8
        isSuccess = status == 1
    }

    override fun toString(): String {
        return "CarportModifyDeviceKeyResult(isSuccess=$isSuccess)"
    }
}
