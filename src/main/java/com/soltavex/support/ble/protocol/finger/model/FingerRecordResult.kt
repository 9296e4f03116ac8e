/*
 * Decodes an eight-byte record entry: a u16 index, u8 user and type, then a u32 timestamp held in
 * a Long field.
 */
package com.soltavex.support.ble.protocol.finger.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class FingerRecordResult : BufferDeserializable {
    /**
     * 记录下标
     */
    var recordIndex = 0

    /**
     * 用户编号
     */
    var user = 0

    /**
     * 开启方式
     */
    var type = 0

    /**
     * 开锁时间戳
     */
    var openTimestamp: Long = 0

    override fun setBuffer(buffer: ByteArray) {
        // The check matches the read layout; any other length leaves the earlier values.
        if (buffer.size != 8) return
        val converter = BufferConverter(buffer)
        recordIndex = converter.u16
        user = converter.u8
        // type is kept as read, with no mapping to named values.
        type = converter.u8
        openTimestamp = converter.u32
    }

    override fun toString(): String {
        return "FingerRecordResult(recordIndex=$recordIndex, user=$user, type=$type, openTimestamp=$openTimestamp)"
    }


}
