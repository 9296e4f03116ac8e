package com.soltavex.support.ble.protocol.base

import com.soltavex.support.ble.protocol.Pack

/**
 * Raw transfer data: the payload is sent as it is, without frame, key or cmd.
 */
class WritePack : Pack() {
    override fun getBuffer(): ByteArray = payload

    override fun setBuffer(buffer: ByteArray) {
        payload = buffer
    }
}
