/*
 * Decodes a four-byte control reply into type, user, mode and a success flag, read in that order.
 * The companion constants name mode values 0 to 3, but setBuffer stores the mode as read without
 * checking it against them.
 */
package com.soltavex.support.ble.protocol.finger.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class FingerPwdControlResult : BufferDeserializable {
    /**
     * 类型
     */
    var type = 0

    /**
     * 编号
     */
    var user = 0

    /**
     * 模式
     */
    var mode = 0

    /**
     * 成功标记
     */
    var isSuccess = false


    override fun setBuffer(buffer: ByteArray) {
        // A reply of any other length is ignored and the earlier values stay.
        if (buffer.size != 4) return
        val converter = BufferConverter(buffer)
        type = converter.u8
        user = converter.u8
        mode = converter.u8
        // The last byte sets true only when it is 1.
        isSuccess = converter.u8 == 1
    }

    override fun toString(): String {
        return "FingerPwdControlResult(type=$type, user=$user, mode=$mode, isSuccess=$isSuccess)"
    }

    /**
     * Compare mode with these values; a mode outside 0 to 3 matches none of them.
     */
    companion object {
        /**
         * 删除模式
         */
        const val MODE_DELETE = 0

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
