/*
 * Turns every notified buffer into a BloomPack through BloomPack.from, so each one carries cmd
 * 0xFF.
 */
package com.soltavex.support.ble.protocol.bloom

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.abde.ABDEPackAdapter

class BloomPackAdapter : ABDEPackAdapter() {
    override fun onNotify(buffer: ByteArray): IPack {
        return BloomPack.from(buffer)
    }
}
