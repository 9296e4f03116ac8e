/*
 * Parses the one-byte reply to the low unlock setting into a flag.
 */
package com.soltavex.support.ble.protocol.box.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class BoxLowUnlockConfigResult : BufferDeserializable {

    var isLowUnlock = false

    override fun setBuffer(buffer: ByteArray) {

        // Any length other than 1 leaves isLowUnlock false. In a 1-byte reply, only the value 1
        // sets it true.
        if (buffer.size != 1) {
            return
        }

        val deserialize = BufferConverter(buffer)

        isLowUnlock = deserialize.getU8() == 1
    }

    override fun toString(): String {
        return "BoxLowUnlockConfigResult(isLowUnlock=$isLowUnlock)"
    }
}
