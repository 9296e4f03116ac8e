/*
 * Decodes the one-byte reply to a clean-old-data request into a single success flag.
 */
package com.soltavex.support.ble.protocol.carport.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class CarportCleanOldDataResult : BufferDeserializable {

    // 是否成功
    var isSuccess: Boolean = false

    override fun setBuffer(buffer: ByteArray) {
        val length = buffer.size
        // Any length but 1 is ignored, so isSuccess stays false on a fresh object.
        if (length != 1) {
            return
        }
        val converter = BufferConverter(buffer)
        // Only the value 1 counts as success, and 0 or anything else reads as failure.
        isSuccess = converter.getU8() == 1
    }

    override fun toString(): String {
        return "CarportCleanOldDataResult(isSuccess=$isSuccess)"
    }
}
