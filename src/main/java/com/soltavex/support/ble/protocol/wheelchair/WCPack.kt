/*
 * Wheelchair-specific FEPack whose companion factory builds a pack and loads a received buffer
 * into it.
 */
package com.soltavex.support.ble.protocol.wheelchair

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.fe.FEPack

class WCPack : FEPack() {
    companion object {
        fun from(buffer: ByteArray): IPack {
            val pack = WCPack()
            pack.setBuffer(buffer)
            return pack
        }
    }
}
