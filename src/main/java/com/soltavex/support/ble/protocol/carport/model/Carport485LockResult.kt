/*
 * Decodes a 10-byte 485 lock reply. The bytes are read in order through one BufferConverter: a
 * result byte, two unsigned 32-bit values (timestamp, then use time) and a device byte.
 */
package com.soltavex.support.ble.protocol.carport.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class Carport485LockResult : BufferDeserializable {

    // 是否成功（结果为 1）
    var isSuccess: Boolean = false

    // 是否开始（结果为 0）
    var isStart: Boolean = false

    // 是否超时（结果为 2）
    var isTimeout: Boolean = false

    // 时间戳
    var timestamp: Long = 0

    // 使用时间
    var useTime: Long = 0

    // 设备编号
    var deviceNumber: Int = 0

    override fun setBuffer(buffer: ByteArray) {
        // Any other length returns early and leaves every field as it was, so a fresh object reads
        // as not started, not successful and not timed out.
        if (buffer.size != 10) {
            return
        }
        val converter = BufferConverter(buffer)
        // A result of 0, 1 or 2 sets exactly one flag, and any other value leaves all three false.
        val result = converter.getU8()
        isStart = result == 0
        isSuccess = result == 1
        isTimeout = result == 2
        timestamp = converter.getU32()
        useTime = converter.getU32()
        deviceNumber = converter.getU8()
    }

    override fun toString(): String {
        return "Carport485LockResult(isSuccess=$isSuccess, isStart=$isStart, isTimeout=$isTimeout, timestamp=$timestamp, useTime=$useTime, deviceNumber=$deviceNumber)"
    }
}
