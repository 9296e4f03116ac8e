/*
 * Adapter for the wheelchair that turns each notified buffer into a WCPack.
 */
package com.soltavex.support.ble.protocol.wheelchair

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.fe.FEPackAdapter

class WCPackAdapter : FEPackAdapter() {
    override fun onNotify(buffer: ByteArray): IPack = WCPack.from(buffer)
}
