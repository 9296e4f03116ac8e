/*
 * Gives the meter protocol its own AA55 pack type, with a factory that loads a buffer into a new
 * instance.
 */
package com.soltavex.support.ble.protocol.meter

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.aa55.AA55Pack

class MeterPack : AA55Pack() {

    companion object {
        fun from(buffer: ByteArray): IPack {
            return MeterPack().apply {
                setBuffer(buffer)
            }
        }
    }

}
