/*
 * Builds and parses frames that start with 0x55 0xAA, then carry a length byte, a fixed start id,
 * a target id, a command and the payload, and end with a two-byte checksum. getBuffer drops the
 * first payload byte, writes the header fields in its place and appends the checksum. setBuffer
 * checks the checksum first and then rebuilds payload so that it begins at the command byte. The
 * two methods mirror each other, and the length byte is two less than the payload size.
 */
package com.soltavex.support.ble.protocol.base.aa55

import com.soltavex.support.ble.protocol.Pack
import com.soltavex.support.ble.utils.BufferConverter2
import com.soltavex.support.ble.utils.HexString

open class AA55Pack : Pack() {

    var targetId: Int = 0

    var command:Int = 0

    /**
     * Before the checksum the frame holds payload.size + 5 bytes: two prefixes, length, start id,
     * target id, command, then the payload minus its first byte. For a 4-byte payload the length
     * byte is 2, nine bytes are built and 11 are returned.
     */
    override fun getBuffer(): ByteArray {
        val length = payload.size
        val converter = BufferConverter2(length + 5)
        converter.putU8(PREFIX_1)
        converter.putU8(PREFIX_2)
        converter.putU8(length - 2)
        converter.putU8(START_ID)
        converter.putU8(targetId)
        converter.putU8(command)
        var p = ByteArray(payload.size - 1)
        System.arraycopy(payload, 1, p, 0, p.size)
        converter.putBytes(p)
        debug("send origin " + converter.buffer().size + " bytes: " + HexString.valueOf(converter.buffer()))

        val checkBuff = converter.buffer()
        return getCheckSum(checkBuff)
    }

    /**
     * A frame that fails the checksum is dropped, and cmd and payload keep their earlier values.
     */
    override fun setBuffer(buffer: ByteArray) {
        if (!checkSum(buffer)) {
            debug("校验和失败")
            return
        }
        var payloadBuff = buffer
        debug("123456 ----------------接收到的原始数据-----------  ${HexString.valueOf(payloadBuff)} ")

        val converter = BufferConverter2(payloadBuff)
        converter.upOffset(1)
        converter.upOffset(1)

        val len = converter.u8!!

        if (len < 0) {
            debug("len error: $len")
            return
        }

        // Byte 3 is the sender id. Byte 4, the target, is skipped.
        val id = converter.u8!!
        converter.upOffset(1)

        val command = converter.u8!!
        var cmd = converter.u8!!

        // A zero cmd is not kept as zero: id 33 with command 6 gets 0xFFFE, and every other frame
        // gets 0xFFFF.
        if (id == 33 && command == 6) {
            if (cmd == 0) {
                cmd = 0xFFFE;
            }
        } else {
            if (cmd == 0) {
                cmd = 0xFFFF;
            }
        }
        this.cmd = cmd
        // Steps back to the command byte, so the len + 2 bytes read next are command, cmd and
        // data, without the trailing checksum.
        converter.offset(-2)

        payloadBuff = converter.getBytes(len + 2)
        payload = payloadBuff

        debug("123456 ----------------接收到的转换数据-------  command=${command}  cmd=${cmd} dataSize=${payloadBuff.size}  ----  ${HexString.valueOf(payloadBuff)} ")
    }

    /**
     * Sums the bytes from index 2 up to, but not including, the last two. This leaves out the
     * prefixes and the checksum itself, and the encoded sum is then compared with the final two
     * bytes.
     */
    private fun checkSum(data: ByteArray): Boolean {
        var ret = true
        var check = 0
        for (i in data.indices) {
            if (i > 1 && i < data.size - 2)
                check += data[i].toInt() and 0xFF
        }
        val converter = BufferConverter2(2)
        converter.putU16(0xfffff xor check)
        if (converter.buffer()[0] != data[data.size - 2] || converter.buffer()[1] != data[data.size - 1]) {
            ret = false
        }
        debug("123456 --------------检测硬件返回的两个字节的校验和-------${check}------  $ret ")
        return ret
    }

    /**
     * Copies data into a buffer two bytes longer and sums from index 2 onward, the same range
     * checkSum uses on receive.
     */
    private fun getCheckSum(data: ByteArray): ByteArray {
        val resultBuffer = ByteArray(data.size + 2)
        var check = 0
        for (i in data.indices) {
            resultBuffer[i] = data[i]
            if (i >= 2) {
                check += data[i].toInt() and 0xFF
            }
        }
        val converter = BufferConverter2(2)
        converter.putU16(0xfffff xor check)
        resultBuffer[resultBuffer.size - 2] = converter.buffer()[0]
        resultBuffer[resultBuffer.size - 1] = converter.buffer()[1]
        debug("123456 --------------获取校验和两个字节-------------  ${HexString.valueOf(resultBuffer)}  size = ${resultBuffer.size}")
        return resultBuffer
    }

    companion object {

        const val PREFIX_1 = 0x55
        const val PREFIX_2 = 0xAA
        const val START_ID = 0x11
    }
}
