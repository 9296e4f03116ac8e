/*
 * Decodes a 13-byte alias reply into user, success flag, an index and count pair, and a 9-byte
 * alias that toString shows as hex.
 */
package com.soltavex.support.ble.protocol.finger.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter
import com.soltavex.support.ble.utils.HexString

class FingerAliasResult : BufferDeserializable {
    /**
     * 用户
     */
    var user = 0

    /**
     * 成功标记
     */
    var isSuccess = false

    /**
     * 当前下标
     */
    var currentIndex = 0

    /**
     * 数量
     */
    var currentCount = 0

    /**
     * 编号
     */
    var alias = ByteArray(0)

    override fun setBuffer(buffer: ByteArray) {
        // The length check is the only guard on the reads; with a wrong length the object keeps
        // its earlier values, such as an empty alias on a new object.
        if (buffer.size != 13) return
        val converter = BufferConverter(buffer)
        user = converter.u8
        isSuccess = converter.u8 == 1
        // Index and count are each read as u8 and stored as given, with no check that the index is
        // below the count.
        currentIndex = converter.u8
        currentCount = converter.u8
        // The alias takes the last 9 bytes, after the four u8 reads.
        alias = converter.getBytes(9)
    }

    override fun toString(): String {
        return "FingerAliasResult(user=$user, isSuccess=$isSuccess, currentIndex=$currentIndex, currentCount=$currentCount, code='${HexString.valueOf(alias)}')"
    }
}
