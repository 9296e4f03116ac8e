/*
 * Lock-specific FEPack whose companion factory builds a pack and loads a received buffer into it.
 */
package com.soltavex.support.ble.protocol.ulock

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.fe.FEPack

class ULockPack : FEPack() {
    companion object {
        fun from(buffer: ByteArray): IPack {
            val pack = ULockPack()
            pack.setBuffer(buffer)
            return pack
        }
    }
}
