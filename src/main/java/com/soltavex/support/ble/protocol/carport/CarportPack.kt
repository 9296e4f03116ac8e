/*
 * Wraps a received byte buffer in a CarportPack, so carport replies go through the shared A3A4
 * packet handling.
 */
package com.soltavex.support.ble.protocol.carport

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.a3a4.A3A4Pack

class CarportPack : A3A4Pack() {

    companion object {
        fun from(buffer: ByteArray): IPack {
            val pack = CarportPack()
            pack.setBuffer(buffer)
            return pack
        }
    }
}
