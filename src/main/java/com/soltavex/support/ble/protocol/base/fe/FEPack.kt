/*
 * Builds and parses frames that start with the 0xFE prefix. getBuffer lays out a header plus the
 * payload, runs it through bikeDecode and appends a CRC16 computed over the encoded bytes.
 * setBuffer checks the CRC on the whole received buffer first. It then recovers cmd, length and
 * payload by XOR with a value taken from the second byte. key, cmd and payload come from Pack and
 * must be set before getBuffer is called.
 */
package com.soltavex.support.ble.protocol.base.fe

import com.soltavex.support.ble.protocol.Pack
import com.soltavex.support.ble.utils.BufferConverter
import com.soltavex.support.ble.utils.CRC
import com.soltavex.support.ble.utils.HexString
import kotlin.experimental.xor

open class FEPack : Pack() {

    companion object {
        const val PREFIX = 0xFE
    }

    override fun getBuffer(): ByteArray {
        var len = payload.size
        // The header is prefix, a zero byte, key, cmd and length, so a 3-byte payload gives 8
        // bytes here and 10 once the CRC is added.
        var bufLen = len + 5
        var builder = BufferConverter(bufLen)
        builder.putU8(PREFIX)
        builder.putU8(0)
        builder.putU8(key)
        builder.putU8(cmd)
        builder.putU8(len)
        builder.putBytes(payload)
        debug("send origin ${builder.buffer().size} bytes: ${HexString.valueOf(builder.buffer())}")
        val encoded = builder.buffer().bikeDecode()  // 编码加密
        val encC = CRC.crc16(encoded)    // 加CRC校验
        val res = BufferConverter(bufLen + 2).apply {
            putBytes(encoded)
            putU16(encC)
        }.buffer()
        return res
    }

    override fun setBuffer(buffer: ByteArray) {
        // On a failed check only a log line is written, and cmd and payload keep their previous
        // values.
        if (CRC.checkCRC16(buffer)) {
            var reader = BufferConverter(buffer)
            reader.getU8()  // Prefix
            // The second byte minus 0x32, masked to 0..255, is the XOR value: 0x35 gives 3, and
            // 0x10 wraps to 0xDE.
            var random = (reader.getU8()-0x32) and 0xFF // random
            reader.getU8()  // Hide Key
            cmd = random xor reader.getU8() // Cmd
            debug("recv: cmd= ${HexString.valueOf(cmd)}, random= ${random}")
            val len = random xor reader.getU8()
            if (len < 0) {
                debug("len error: $len")
                return
            }
            payload = reader.getBytes(len).map { it xor random.toByte() }.toByteArray()  // 解密
        } else {
            debug("crc校验失败")
        }
    }
}
