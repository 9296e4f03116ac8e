/*
 * Decodes a twelve-byte payload. The first six bytes become the uppercased mac text, and the
 * remaining six are read as a signed 48-bit uid. Other lengths leave both fields null.
 */
package com.soltavex.support.ble.protocol.scooter.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter
import com.soltavex.support.ble.utils.HexString

class ScooterBondMacInfo : BufferDeserializable {

    var mac: String? = null

    var uid: Long? = null

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 12) return
        val bufferConverter = BufferConverter(buffer)

        // Hex text of the six bytes, with ":" passed to HexString as the separator.
        mac = HexString
            .valueOf(bufferConverter.getBytes(6), ":")
            .uppercase()
        uid = bufferConverter.getS48()

    }

    override fun toString(): String {
        return "ScooterBondMacInfo(mac=$mac,uid=$uid)"
    }


}
