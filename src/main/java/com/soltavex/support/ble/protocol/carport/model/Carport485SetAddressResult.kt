/*
 * Decodes a 2-byte reply to setting a 485 device address: the device byte comes first, then a
 * status byte, and other lengths are ignored.
 */
package com.soltavex.support.ble.protocol.carport.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class Carport485SetAddressResult : BufferDeserializable {

    // 是否成功
    var isSuccess: Boolean = false

    // 设备编号
    var deviceNumber: Int = 0

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 2) {
            return
        }
        val converter = BufferConverter(buffer)
        deviceNumber = converter.getU8()
        // Here a status of 0 means success, unlike the lock, unlock and clean results, where 1
        // does.
        isSuccess = converter.getU8() == 0
    }

    override fun toString(): String {
        return "Carport485SetAddressResult(isSuccess=$isSuccess, deviceNumber=$deviceNumber)"
    }
}
