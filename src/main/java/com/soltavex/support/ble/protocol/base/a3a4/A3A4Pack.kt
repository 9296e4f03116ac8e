package com.soltavex.support.ble.protocol.base.a3a4

import com.soltavex.support.ble.protocol.Pack
import com.soltavex.support.ble.utils.BufferConverter
import com.soltavex.support.ble.utils.CRC
import com.soltavex.support.ble.utils.HexString
import kotlin.random.Random

/**
 * The A3 A4 frame: A3 A4, length of the data, RAND, KEY, CMD, data, then a CRC-8 of all bytes
 * before it. RAND is sent as r + 0x32, and KEY, CMD and every data byte are XOR-ed with r, the
 * same obfuscation as the FE frame.
 */
open class A3A4Pack : Pack() {

    override fun getBuffer(): ByteArray {
        val random = Random.nextInt(0, 0x100)
        val converter = BufferConverter(payload.size + 7)
        converter.putU8(PREFIX_1)
        converter.putU8(PREFIX_2)
        converter.putU8(payload.size)
        converter.putU8((random + 0x32) and 0xFF)
        converter.putU8(key xor random)
        converter.putU8(cmd xor random)
        converter.putBytes(payload.map { (it.toInt() xor random).toByte() }.toByteArray())
        val buffer = converter.buffer()
        buffer[buffer.size - 1] = CRC.crc8(buffer, 0, buffer.size - 1).toByte()
        debug("send: cmd = ${HexString.valueOf(cmd)}, ${HexString.valueOf(buffer)}")
        return buffer
    }

    /**
     * A frame that is too short or fails the CRC leaves key, cmd and payload unchanged.
     */
    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size < 7 || CRC.crc8(buffer, 0, buffer.size - 1) != (buffer[buffer.size - 1].toInt() and 0xFF)) {
            debug("crc校验失败")
            return
        }
        val reader = BufferConverter(buffer)
        reader.offset(2)
        val len = reader.getU8()
        val random = (reader.getU8() - 0x32) and 0xFF
        key = (reader.getU8() xor random) and 0xFF
        cmd = (reader.getU8() xor random) and 0xFF
        payload = reader.getBytes(minOf(len, buffer.size - 7)).map { (it.toInt() xor random).toByte() }.toByteArray()
    }

    companion object {
        const val PREFIX_1 = 0xA3
        const val PREFIX_2 = 0xA4
    }
}
