package com.soltavex.support.ble.protocol.base.abde

import com.soltavex.support.ble.protocol.Pack
import com.soltavex.support.ble.utils.HexString

/**
 * The AB DE frame: AB DE, the body length (1 to 14), then the body, which is the cmd followed
 * by the payload. With a non-empty [keyOrg] the body is XOR-ed with it, repeated as needed.
 * [inputKey] is the device key the session works with.
 * Received frames keep their body as the payload; the state byte is payload[1].
 */
open class ABDEPack : Pack() {

    var keyOrg: ByteArray = ByteArray(0)
    var inputKey: ByteArray? = null

    override fun getBuffer(): ByteArray {
        val body = crypt(byteArrayOf(cmd.toByte()) + payload)
        val buffer = byteArrayOf(PREFIX_1.toByte(), PREFIX_2.toByte(), body.size.toByte()) + body
        debug("send: ${HexString.valueOf(buffer)}")
        return buffer
    }

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size < 3) {
            return
        }
        val len = minOf(buffer[2].toInt() and 0xFF, buffer.size - 3)
        payload = crypt(buffer.copyOfRange(3, 3 + len))
    }

    private fun crypt(body: ByteArray): ByteArray {
        if (keyOrg.isEmpty()) {
            return body
        }
        return ByteArray(body.size) { (body[it].toInt() xor keyOrg[it % keyOrg.size].toInt()).toByte() }
    }

    companion object {
        const val PREFIX_1 = 0xAB
        const val PREFIX_2 = 0xDE
    }
}
