/*
 * Parses a 3-byte reply into a 16-bit pack number followed by a one-byte device type, the same
 * layout as UpgradeResult.
 */
package com.soltavex.support.ble.protocol.base.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class WriteResult : BufferDeserializable {
    var pack = 0
    var deviceType = 0

    override fun toString(): String {
        return "WriteResult(pack=$pack, deviceType=$deviceType)"
    }

    override fun setBuffer(buffer: ByteArray) {
        // Any other size leaves pack and deviceType unchanged.
        if (buffer.size != 3) {
            return
        }
        val reader = BufferConverter(buffer)
        pack = reader.getU16()
        deviceType = reader.getU8()
    }
}
