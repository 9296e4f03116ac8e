package com.soltavex.support.ble.protocol.base.fe

import kotlin.random.Random

/**
 * Obfuscates a plain FE frame (FE, 0, key, cmd, length, payload) for sending: byte 1 becomes a
 * random r + 0x32 and every byte from the key on is XOR-ed with r. FEPack.setBuffer undoes it.
 */
fun ByteArray.bikeDecode(): ByteArray {
    val random = Random.nextInt(0, 0x100)
    val out = copyOf()
    out[1] = ((random + 0x32) and 0xFF).toByte()
    for (i in 2 until out.size) {
        out[i] = (out[i].toInt() xor random).toByte()
    }
    return out
}
