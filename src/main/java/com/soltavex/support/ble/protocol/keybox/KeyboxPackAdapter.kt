/*
 * Turns each notification buffer into a KeyboxPack, so keybox traffic goes through the A3A4
 * adapter.
 */
package com.soltavex.support.ble.protocol.keybox

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.a3a4.A3A4PackAdapter

class KeyboxPackAdapter : A3A4PackAdapter() {
    override fun onNotify(buffer: ByteArray): IPack {
        return KeyboxPack.from(buffer)
    }
}
