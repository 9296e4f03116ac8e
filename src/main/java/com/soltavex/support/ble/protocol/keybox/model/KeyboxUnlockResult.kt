/*
 * Decodes a five-byte keybox unlock reply: one unsigned byte, where only the value 1 counts as
 * success, then a U32 timestamp held in a Long; a buffer of any other length leaves both fields
 * unchanged.
 */
package com.soltavex.support.ble.protocol.keybox.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class KeyboxUnlockResult : BufferDeserializable{

    var isSuccess = false

    var timestamp : Long = 0

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 5) {
            return
        }
        val converter = BufferConverter(buffer)
        isSuccess = converter.u8 == 1
        timestamp = converter.u32
    }

    override fun toString(): String {
        return "KeyboxUnlockResult(isSuccess=$isSuccess, timestamp=$timestamp)"
    }


}
