/*
 * Decodes a device reply that pairs a user with a finger number into the public fields, and logs
 * them with the finger number as hex; a reply of any other length than six bytes changes nothing.
 */
package com.soltavex.support.ble.protocol.finger.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter
import com.soltavex.support.ble.utils.HexString

class AssociateFingerResult : BufferDeserializable {
    /**
     * 关联用户
     */
    var user = 0

    /**
     * 成功标记
     */
    var isSuccess = false

    /**
     * 指纹编号
     */
    var fingerNum = ByteArray(0)

    override fun setBuffer(buffer: ByteArray) {
        // Only an exact 6-byte buffer is read, so after a short or long reply every field keeps
        // its earlier value.
        if (buffer.size != 6) return
        val converter = BufferConverter(buffer)
        user = converter.u8
        // Only the value 1 counts as success; 0, 2 or any other value gives false.
        isSuccess = converter.u8 == 1
        fingerNum = converter.getBytes(4)
    }

    override fun toString(): String {
        return "FingerStartInputResult(user=$user, isSuccess=$isSuccess, fingerNum=${HexString.valueOf(fingerNum)})"
    }

}
