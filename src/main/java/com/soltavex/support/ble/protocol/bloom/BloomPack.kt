/*
 * Wraps a raw buffer as an ABDEPack whose cmd is fixed at 0xFF, the id BloomCommands.recv
 * declares, whatever the buffer contains.
 */
package com.soltavex.support.ble.protocol.bloom

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.abde.ABDEPack

class BloomPack : ABDEPack() {
    companion object {
        fun from(buffer: ByteArray): IPack {
            return BloomPack().apply {
                this.cmd = 0xFF
                this.buffer = buffer
            }
        }
    }
}
