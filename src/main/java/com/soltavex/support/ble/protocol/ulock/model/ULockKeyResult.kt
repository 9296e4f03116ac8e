/*
 * Holds the single-byte key value taken from the getKey reply.
 */
package com.soltavex.support.ble.protocol.ulock.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class ULockKeyResult : BufferDeserializable {

    var key : Int = 0

    override fun setBuffer(buffer: ByteArray) {
        // Only a one-byte payload is read. Any other length leaves key at 0.
        if (buffer.size != 0x01) return

        key = BufferConverter(buffer).u8
    }

    override fun toString(): String {
        return "ULockKeyResult(key=$key)"
    }
}
