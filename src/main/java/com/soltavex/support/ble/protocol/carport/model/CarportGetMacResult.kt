/*
 * Decodes a MAC-address reply of 7 or 8 bytes: a status byte where 1 means success, then six
 * address bytes, and in the 8-byte form a trailing flag where 2 means automatic.
 */
package com.soltavex.support.ble.protocol.carport.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class CarportGetMacResult : BufferDeserializable {

    // 是否成功
    var isSuccess: Boolean = false

    // MAC
    var mac: String = ""

    // 是否自动（标志为 2）
    var isAuto: Boolean = false

    override fun setBuffer(buffer: ByteArray) {
        val converter = BufferConverter(buffer)
        // Other lengths set nothing, so mac stays empty and both flags stay false on a fresh
        // object.
        if(buffer.size == 7) {
            isSuccess = converter.getU8() == 1
            val macAddress = converter.getBytes(6)
            mac = getMacStr(macAddress)
        }else if(buffer.size == 8){
            // 比 7 字节的数据多一个自动标志
            isSuccess = converter.getU8() == 1
            val macAddress = converter.getBytes(6)
            mac = getMacStr(macAddress)
            isAuto = converter.getU8() == 2
        }
    }

    /**
     * Formats bytes 0 to 5 as uppercase two-digit hex joined by colons, so 0x0A and 0xFF become 0A
     * and FF; a shorter array throws an index error.
     */
    fun getMacStr(macAddress: ByteArray) : String {
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X",
            macAddress[0],
            macAddress[1],
            macAddress[2],
            macAddress[3],
            macAddress[4],
            macAddress[5]
        )
    }

    override fun toString(): String {
        return "CarportGetMacResult(isSuccess=$isSuccess, mac='$mac', isAuto=$isAuto)"
    }
}
