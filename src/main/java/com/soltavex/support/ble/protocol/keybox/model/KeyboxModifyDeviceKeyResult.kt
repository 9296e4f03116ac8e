/*
 * Decodes a one-byte status that reports either a modified or a deleted device key.
 */
package com.soltavex.support.ble.protocol.keybox.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class KeyboxModifyDeviceKeyResult : BufferDeserializable {
    var isDeleteSuccess = false
    var isModifySuccess = false

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 1) return
        val converter = BufferConverter(buffer)
        // A value of 1 means the modify succeeded and 2 means the delete succeeded, so the two
        // flags are never both true. Any other value sets both to false.
        val status = converter.getU8()
        isDeleteSuccess = status == 2
        isModifySuccess = status == 1
    }

    override fun toString(): String {
        return "KeyboxModifyDeviceKeyResult(isDeleteSuccess=$isDeleteSuccess, isModifySuccess=$isModifySuccess)"
    }
}
