package com.soltavex.support.ble.utils

import java.io.File

/**
 * DataUtils with the pack size chosen by the caller (the meter upgrade uses 128 bytes).
 */
object DataUtils2 {

    fun unPack(file: File, packSize: Int): DataUtils.Data = DataUtils.unPack(file.readBytes(), packSize)
}
