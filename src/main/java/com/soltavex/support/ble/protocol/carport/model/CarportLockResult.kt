/*
 * Parses a 9-byte lock-status reply into status flags, a cycle timestamp and the elapsed lock
 * time, through setBuffer from BufferDeserializable.
 */
package com.soltavex.support.ble.protocol.carport.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class CarportLockResult : BufferDeserializable {

    var isSuccess: Boolean = false

    /**
     * 开始执行锁车操作
     */
    var isStart: Boolean = false

    /**
     * 车位锁升降操作是否超时失败
     */
    var isTimeout: Boolean = false

    /**
     * timestamp当成一个周期的时间戳
     */
    var timestamp: Long = 0

    // 开始锁车到锁车完成花费的时间
    var useTime: Long = 0

    override fun setBuffer(buffer: ByteArray) {
        // Any other length returns early, so every field keeps its earlier value, or its default
        // on a new instance.
        if (buffer.size != 9) {
            return
        }
        val converter = BufferConverter(buffer)
        val status = converter.u8
        // Status 0, 1 and 2 each set one flag; any other status leaves all three false.
        isStart = status == 0
        isSuccess = status == 1
        isTimeout = status == 2

        timestamp = converter.u32
        useTime = converter.u32
    }

    override fun toString(): String {
        return "CarportLockResult(isSuccess=$isSuccess, isStart=$isStart, isTimeout=$isTimeout, timestamp=$timestamp, useTime=$useTime)"
    }
}
