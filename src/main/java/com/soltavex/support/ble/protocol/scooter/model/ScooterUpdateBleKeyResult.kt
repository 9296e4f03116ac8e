/*
 * Decodes a nine-byte reply into a success flag and an eight-byte key decoded as UTF-8 text. Other
 * lengths leave isSuccess false and bleKey null unless they were set earlier.
 */
package com.soltavex.support.ble.protocol.scooter.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter
import kotlin.text.Charsets

class ScooterUpdateBleKeyResult : BufferDeserializable {
    var isSuccess = false
    var bleKey: String? = null

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 9) return
        val converter = BufferConverter(buffer)
        // Unlike the other replies here, success means a status byte of 0x00.
        isSuccess = converter.getU8() == 0x00
        bleKey = String(converter.getBytes(8),Charsets.UTF_8)
    }

    override fun toString(): String {
        return "ScooterUpdateBleKeyResult(isSuccess=$isSuccess, bleKey=$bleKey)"
    }


}
