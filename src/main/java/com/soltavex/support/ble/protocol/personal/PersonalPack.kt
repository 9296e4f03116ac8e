/*
 * Packet type for the personal protocol that reuses the A3A4 format; from builds one and fills it
 * through setBuffer.
 */
package com.soltavex.support.ble.protocol.personal

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.a3a4.A3A4Pack

class PersonalPack : A3A4Pack() {
    companion object {
        fun from(buffer: ByteArray): IPack {
            val pack = PersonalPack()
            pack.setBuffer(buffer)
            return pack
        }
    }
}
