/*
 * Decodes a three-byte keybox reply into status, total password count and operation type, read as
 * one unsigned byte each in that order; a buffer of any other length leaves all three fields
 * unchanged.
 */
package com.soltavex.support.ble.protocol.keybox.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class KeyboxTempPwdControlResult : BufferDeserializable{

    var status = 0

    var totalPwdNum = 0

    var optType = 0

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 3) {
            return
        }
        val converter = BufferConverter(buffer)
        status = converter.u8
        totalPwdNum = converter.u8
        optType = converter.u8
    }

    override fun toString(): String {
        return "KeyboxTempPwdControlResult(status=$status, totalPwdNum=$totalPwdNum, optType=$optType)"
    }


}
