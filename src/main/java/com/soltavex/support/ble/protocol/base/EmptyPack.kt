package com.soltavex.support.ble.protocol.base

import com.soltavex.support.ble.protocol.Pack

/**
 * What a pack adapter returns for bytes that make no frame; links drop it.
 */
class EmptyPack : Pack() {
    override fun getBuffer(): ByteArray = ByteArray(0)

    override fun setBuffer(buffer: ByteArray) {}
}
