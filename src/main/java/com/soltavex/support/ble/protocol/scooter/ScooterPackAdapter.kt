/*
 * Turns each buffer given to onNotify into a ScooterPack parsed by setBuffer.
 */
package com.soltavex.support.ble.protocol.scooter

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.a3a4.A3A4PackAdapter

class ScooterPackAdapter : A3A4PackAdapter() {
    override fun onNotify(buffer: ByteArray): IPack {
        return ScooterPack.from(buffer)
    }
}
