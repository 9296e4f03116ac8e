package com.soltavex.support.ble.protocol.scooter

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.a3a4.A3A4Pack

/**
 * An A3 A4 frame of the scooter devices.
 */
class ScooterPack : A3A4Pack() {
    companion object {
        fun from(buffer: ByteArray): IPack {
            return ScooterPack().apply {
                setBuffer(buffer)
            }
        }
    }
}
