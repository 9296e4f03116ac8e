/*
 * Decodes a 12-byte time-window reply: uid, flag, u32 start and end times, a week mask and a
 * group, read in that order.
 */
package com.soltavex.support.ble.protocol.finger.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class FingerUnlockTimeResult : BufferDeserializable {
    /**
     * 用户
     */
    var uid = 0

    /**
     * 是否拥有
     */
    var isSuccess = false

    /**
     * 开始时间
     */
    var startTime: Long = 0

    /**
     * 结束时间
     */
    var endTime: Long = 0

    /**
     * 星期掩码
     */
    var week = 0

    /**
     * 分组
     */
    var group = 0

    override fun setBuffer(buffer: ByteArray) {
        // The check matches the read layout; with another length all fields keep their earlier
        // values.
        if (buffer.size != 12) return
        val converter = BufferConverter(buffer)
        uid = converter.u8
        isSuccess = converter.u8 == 1
        // Both times are u32 reads stored in Long fields; endTime is not checked to be after
        // startTime.
        startTime = converter.u32
        endTime = converter.u32
        // week and group are each read as u8 and kept as read, with no decoding of the mask.
        week = converter.u8
        group = converter.u8
    }

    override fun toString(): String {
        return "FingerUnlockTimeResult(uid = $uid, isSuccess = $isSuccess, startTime = $startTime, endTime = $endTime, week = $week, group = $group)"
    }

}
