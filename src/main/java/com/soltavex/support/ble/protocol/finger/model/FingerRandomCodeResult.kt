/*
 * Reads a one-byte reply into a success flag that is true only when that byte is 1.
 */
package com.soltavex.support.ble.protocol.finger.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class FingerRandomCodeResult : BufferDeserializable {

    /**
     * 成功标记
     */
    var isSuccess = false

    override fun setBuffer(buffer: ByteArray) {
        // Other lengths leave isSuccess unchanged, false on a new object.
        if (buffer.size != 1) return
        val converter = BufferConverter(buffer)
        isSuccess = converter.u8 == 1
    }

    override fun toString(): String {
        return "FingerRandomCodeResult(isSuccess=$isSuccess)"
    }


}
