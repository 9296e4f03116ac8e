package com.soltavex.support.ble.protocol.hj

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.protocol.Pack
import com.soltavex.support.ble.utils.AESUtils
import com.soltavex.support.ble.utils.BufferConverter

/**
 * One 16-byte HJ block: the command (U16), the data length, the data, the session token (U32),
 * zero padding. Sent blocks are AES-encrypted with [aesKey]; answers arrive in the clear, as
 * HJPackAdapter reads their length byte before any decoding.
 */
class HJPack : Pack() {
    var token = 0L
    var aesKey: ByteArray = ByteArray(0)
    var command = 0

    override fun getBuffer(): ByteArray {
        val converter = BufferConverter(BLOCK_SIZE)
        converter.putU16(command)
        converter.putU8(payload.size)
        converter.putBytes(payload)
        converter.putU32(token)
        return AESUtils.encrypt(converter.buffer(), aesKey)
    }

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != BLOCK_SIZE) {
            return
        }
        val reader = BufferConverter(buffer)
        command = reader.getU16()
        cmd = command
        val len = minOf(reader.getU8(), BLOCK_SIZE - 3)
        payload = reader.getBytes(len)
    }

    companion object {
        const val BLOCK_SIZE = 16

        fun from(buffer: ByteArray): IPack {
            return HJPack().apply {
                setBuffer(buffer.copyOf())
            }
        }
    }
}
