/*
 * Turns each buffer given to onNotify into a StemPack parsed by setBuffer.
 */
package com.soltavex.support.ble.protocol.stem

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.a3a4.A3A4PackAdapter

class StemPackAdapter : A3A4PackAdapter() {
    override fun onNotify(buffer: ByteArray): IPack {
        return StemPack.from(buffer)
    }
}
