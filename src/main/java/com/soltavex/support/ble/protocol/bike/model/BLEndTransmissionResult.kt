/*
 * Decodes a one-byte reply into cmd; any other length returns early, so cmd keeps its earlier
 * value, which is 0 on a new object.
 */
package com.soltavex.support.ble.protocol.bike.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class BLEndTransmissionResult : BufferDeserializable {
    var cmd: Int = 0
    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 1) return
        val reader = BufferConverter(buffer)
        cmd = reader.getU8()
    }

    override fun toString(): String {
        return "BLEndTransmissionResult(cmd=$cmd)"
    }
}
