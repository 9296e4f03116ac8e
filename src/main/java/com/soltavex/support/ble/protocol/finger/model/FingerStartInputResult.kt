/*
 * Decodes a nine-byte reply to starting input for a user: user, mode, a success flag and a 6-byte
 * code shown as hex by toString. The companion constants name the modes 1 to 3, though mode is
 * stored as read.
 */
package com.soltavex.support.ble.protocol.finger.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter
import com.soltavex.support.ble.utils.HexString

class FingerStartInputResult : BufferDeserializable {


    /**
     * 用户ID
     */
    var user = 0

    /**
     * 类型 1输入密码  2 输入RFID  3 输入指纹
     */
    var mode = 0

    /**
     * True only when the third read value is 1.
     */
    var isSuccess = false

    /**
     * Empty until a valid 9-byte reply fills it with 6 bytes.
     */
    var code = ByteArray(0)

    override fun setBuffer(buffer: ByteArray) {
        // Any other length is ignored and the earlier values stay.
        if (buffer.size != 9) return
        val converter = BufferConverter(buffer)
        user = converter.u8
        mode = converter.u8
        isSuccess = converter.u8 == 1
        code = converter.getBytes(6)
    }

    override fun toString(): String {
        return "FingerStartInputResult(user=$user, mode=$mode, isSuccess=$isSuccess, code='${HexString.valueOf(code)}')"
    }

    companion object {
        /**
         * 密码模式
         */
        const val MODE_PWD = 1

        /**
         * RFID模式
         */
        const val MODE_RFID = 2

        /**
         * 指纹模式
         */
        const val MODE_FINGER = 3
    }

}
