package com.soltavex.support.ble.protocol.base

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.Pack

/**
 * One notification of transfer data notified on a profile's read channel: the first byte is the cmd, the rest the payload.
 */
class ReadPack : Pack() {
    override fun getBuffer(): ByteArray = byteArrayOf(cmd.toByte()) + payload

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.isEmpty()) {
            return
        }
        cmd = buffer[0].toInt() and 0xFF
        payload = buffer.copyOfRange(1, buffer.size)
    }

    companion object {
        fun from(buffer: ByteArray): IPack = ReadPack().apply { setBuffer(buffer) }
    }
}
