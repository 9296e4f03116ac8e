/*
 * Parses a one-byte reply to a password change: setBuffer reads the first byte into status, and
 * isSuccess is true only when it is 0.
 */
package com.soltavex.support.ble.protocol.personal.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

/**
 * One status byte; 0 means the new password was taken.
 */
class SetKeyResult : BufferDeserializable {
    /**
     * Stays -1 until a non-empty buffer arrives, so an empty reply keeps isSuccess false.
     */
    var status: Int = -1
    val isSuccess: Boolean
        get() = status == 0

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.isEmpty()) return
        status = BufferConverter(buffer).u8
    }

    override fun toString(): String {
        return "SetKeyResult(status=$status)"
    }
}
