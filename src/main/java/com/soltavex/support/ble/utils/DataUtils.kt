package com.soltavex.support.ble.utils

import java.io.File

/**
 * Splits transfer data into fixed-size packs. The last pack is padded with zeros, and [Data.crc]
 * is the CRC-16 over all packs, padding included.
 */
object DataUtils {

    const val PACK_SIZE = 16

    class Data(val pack: Array<ByteArray>, val totalPack: Int, val crc: Int)

    fun unPack(file: File): Data = unPack(file.readBytes(), PACK_SIZE)

    fun unPack(data: String): Data = unPack(data.toByteArray(), PACK_SIZE)

    fun unPack(bytes: ByteArray, packSize: Int): Data {
        val totalPack = (bytes.size + packSize - 1) / packSize
        val padded = bytes.copyOf(totalPack * packSize)
        val pack = Array(totalPack) { padded.copyOfRange(it * packSize, (it + 1) * packSize) }
        return Data(pack, totalPack, CRC.crc16(padded))
    }
}
