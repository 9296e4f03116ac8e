/*
 * Reuses the A3A4 adapter, overriding only onNotify so notified buffers become BoxPack objects.
 */
package com.soltavex.support.ble.protocol.box

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.a3a4.A3A4PackAdapter

class BoxPackAdapter : A3A4PackAdapter() {

    override fun onNotify(buffer: ByteArray): IPack {
        return BoxPack.from(buffer)
    }
}
