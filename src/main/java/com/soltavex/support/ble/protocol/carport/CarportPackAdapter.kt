/*
 * Turns each notified byte buffer into a CarportPack through CarportPack.from, on top of
 * A3A4PackAdapter.
 */
package com.soltavex.support.ble.protocol.carport

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.a3a4.A3A4PackAdapter

class CarportPackAdapter : A3A4PackAdapter() {
    override fun onNotify(buffer: ByteArray): IPack {
        return CarportPack.from(buffer)
    }
}
