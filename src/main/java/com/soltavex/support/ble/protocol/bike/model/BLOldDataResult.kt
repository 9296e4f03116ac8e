/*
 * Decodes a twelve-byte record into timestamp, useTime and uid, each a four-byte read taken in
 * that order; any other length returns early and keeps the previous values.
 */
package com.soltavex.support.ble.protocol.bike.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class BLOldDataResult : BufferDeserializable {
    var timestamp: Long = 0
    var useTime: Long = 0
    var uid: Long = 0
    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 12) return
        val reader = BufferConverter(buffer)
        timestamp = reader.getU32()
        useTime = reader.getU32()
        uid = reader.getU32()

    }

    override fun toString(): String {
        return "BLOldDataResult(timestamp=$timestamp, useTime=$useTime, uid=$uid)"
    }

}
