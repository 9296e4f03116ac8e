/*
 * Parses a seven-byte token reply in order: a four-byte unsigned token kept in a Long, then one
 * byte each for workModel, mainVer and minorVer. A buffer of any other length is ignored, so all
 * fields keep 0.
 */
package com.soltavex.support.ble.protocol.hj.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class HJTokenResult : BufferDeserializable {

    var token = 0L
    var workModel = 0
    var mainVer = 0
    var minorVer = 0

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 4 + 3) return
        val converter = BufferConverter(buffer)
        token = converter.getU32()
        workModel = converter.getU8().toInt()
        mainVer = converter.getU8().toInt()
        minorVer = converter.getU8().toInt()
    }

    override fun toString(): String {
        return "HJTokenResult(token=$token, workModel=$workModel, mainVer=$mainVer, minorVer=$minorVer)"
    }
}
