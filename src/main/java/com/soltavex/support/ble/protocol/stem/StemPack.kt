package com.soltavex.support.ble.protocol.stem

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.a3a4.A3A4Pack

/**
 * An A3 A4 frame of the stem devices.
 */
class StemPack : A3A4Pack() {
    companion object {
        fun from(buffer: ByteArray): IPack {
            return StemPack().apply {
                setBuffer(buffer)
            }
        }
    }
}
