/*
 * Decodes a 13-byte reply holding a uid, a flag, and password, RFID and fingerprint blocks of 3, 4
 * and 4 bytes; toString shows each block as hex.
 */
package com.soltavex.support.ble.protocol.finger.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter
import com.soltavex.support.ble.utils.HexString

class FingerPwdResult : BufferDeserializable {
    /**
     * 编号
     */
    var uid = 0

    /**
     * 是否拥有
     */
    var isSuccess = false

    /**
     * 密码
     */
    var password = ByteArray(3)

    /**
     * RFID
     */
    var rfid = ByteArray(4)

    /**
     * 指纹
     */
    var finger = ByteArray(4)

    override fun setBuffer(buffer: ByteArray) {
        // With a wrong length nothing is read, so a new object keeps its zero-filled blocks of the
        // same sizes as the decoded ones.
        if (buffer.size != 13) return
        val converter = BufferConverter(buffer)
        uid = converter.u8
        isSuccess = converter.u8 == 1
        // The three getBytes calls replace the default arrays, taking 3, 4 and 4 bytes in that
        // order after the uid and flag.
        password = converter.getBytes(3)
        rfid = converter.getBytes(4)
        finger = converter.getBytes(4)
    }

    override fun toString(): String {
        return "FingerPwdResult(uid=$uid, isSuccess=$isSuccess, password=${HexString.valueOf(password)}, rfid=${HexString.valueOf(rfid)}, finger=${HexString.valueOf(finger)}"
    }

}
