/*
 * Adapter for the lock that turns each notified buffer into a ULockPack.
 */
package com.soltavex.support.ble.protocol.ulock

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.fe.FEPackAdapter

class ULockPackAdapter : FEPackAdapter() {
    override fun onNotify(buffer: ByteArray): IPack = ULockPack.from(buffer)
}
