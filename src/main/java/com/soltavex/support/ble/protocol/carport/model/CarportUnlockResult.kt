/*
 * Parses a 5-byte unlock reply into start, success and timeout flags plus a cycle timestamp, the
 * same layout as CarportLockResult without the elapsed time.
 */
package com.soltavex.support.ble.protocol.carport.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class CarportUnlockResult : BufferDeserializable {

    var isSuccess: Boolean = false

    /**
     * 开始执行开锁操作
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

    override fun setBuffer(buffer: ByteArray) {
        // A length mismatch keeps the earlier field values.
        if (buffer.size != 5) {
            return
        }
        val converter = BufferConverter(buffer)
        val status = converter.u8
        // Status 0, 1 and 2 each set one flag; any other value leaves all three false.
        isStart = status == 0
        isSuccess = status == 1
        isTimeout = status == 2
        timestamp = converter.u32
    }

    override fun toString(): String {
        return "CarportUnlockResult(isSuccess=$isSuccess, isStart=$isStart, isTimeout=$isTimeout, timestamp=$timestamp)"
    }
}
