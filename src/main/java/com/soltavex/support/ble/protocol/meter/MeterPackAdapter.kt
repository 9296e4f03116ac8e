/*
 * Makes the AA55 adapter turn every notified buffer into a MeterPack through MeterPack.from.
 */
package com.soltavex.support.ble.protocol.meter

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.aa55.AA55PackAdapter

class MeterPackAdapter : AA55PackAdapter() {
    override fun onNotify(buffer: ByteArray): IPack {
        return MeterPack.from(buffer)
    }
}
