/*
 * Holds the status byte of a lock reply, read unsigned; a buffer of any length other than one is
 * ignored, so status stays 0.
 */
package com.soltavex.support.ble.protocol.hj.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class HJLockResult : BufferDeserializable {
    var status = 0
    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 1) return
        val converter = BufferConverter(buffer)
        status = converter.getU8().toInt()
    }

    override fun toString(): String {
        return "HJLockResult(status=$status)"
    }
}
