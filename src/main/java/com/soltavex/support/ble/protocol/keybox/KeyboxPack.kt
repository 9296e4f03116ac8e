/*
 * Wraps a raw notification buffer as a keybox packet and relies on A3A4Pack for its handling.
 */
package com.soltavex.support.ble.protocol.keybox

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.a3a4.A3A4Pack

class KeyboxPack : A3A4Pack() {
    companion object {
        /**
         * Builds a new pack, hands it the buffer and returns it as an IPack.
         */
        fun from(buffer: ByteArray): IPack {
            val pack = KeyboxPack()
            pack.setBuffer(buffer)
            return pack
        }
    }
}
