/*
 * Gives the box lock a pack type that reuses the A3A4Pack framing; from wraps a received buffer in
 * a new BoxPack.
 */
package com.soltavex.support.ble.protocol.box

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.base.a3a4.A3A4Pack

class BoxPack : A3A4Pack() {
    companion object {
        fun from(buffer: ByteArray): IPack {
            return BoxPack().also {
                it.buffer = buffer
            }
        }
    }
}
