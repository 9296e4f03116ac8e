package com.soltavex.support.ble.protocol.beacon

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.a3a4.A3A4Pack

/**
 * An A3 A4 frame of the beacon devices.
 */
class BeaconPack : A3A4Pack() {
    companion object {
        fun from(buffer: ByteArray): IPack {
            return BeaconPack().apply {
                setBuffer(buffer)
            }
        }
    }
}
