package com.soltavex.support.ble.protocol.base

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.Pack

/**
 * One notification of a log record notified on a profile's log channel: the first byte is the cmd, the rest the payload.
 */
class LogPack : Pack() {
    override fun getBuffer(): ByteArray = byteArrayOf(cmd.toByte()) + payload

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.isEmpty()) {
            return
        }
        cmd = buffer[0].toInt() and 0xFF
        payload = buffer.copyOfRange(1, buffer.size)
    }

    companion object {
        fun from(buffer: ByteArray): IPack = LogPack().apply { setBuffer(buffer) }
    }
}
