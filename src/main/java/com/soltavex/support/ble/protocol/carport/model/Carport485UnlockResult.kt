/*
 * Decodes a 6-byte 485 unlock reply, read in order: a result byte, an unsigned 32-bit timestamp
 * and a device byte. It is the lock reply's layout without the use-time field.
 */
package com.soltavex.support.ble.protocol.carport.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class Carport485UnlockResult : BufferDeserializable {

    // 是否成功（结果为 1）
    var isSuccess: Boolean = false

    // 是否开始（结果为 0）
    var isStart: Boolean = false

    // 是否超时（结果为 2）
    var isTimeout: Boolean = false

    // 时间戳
    var timestamp: Long = 0

    // 设备编号
    var deviceNumber: Int = 0

    override fun setBuffer(buffer: ByteArray) {
        // Other lengths return early and leave all fields unchanged.
        if (buffer.size != 6) {
            return
        }
        val converter = BufferConverter(buffer)
        // 0, 1 and 2 map to start, success and timeout, and any other value clears every flag.
        val result = converter.getU8()
        isStart = result == 0
        isSuccess = result == 1
        isTimeout = result == 2
        timestamp = converter.getU32()
        deviceNumber = converter.getU8()
    }

    override fun toString(): String {
        return "Carport485UnlockResult(isSuccess=$isSuccess, isStart=$isStart, isTimeout=$isTimeout, timestamp=$timestamp, deviceNumber=$deviceNumber)"
    }
}
