/*
 * setBuffer ignores its input, so this result decodes no fields.
 */
package com.soltavex.support.ble.protocol.bike.model

import com.soltavex.support.ble.core.BufferDeserializable

class BLShutdownResult : BufferDeserializable {
    override fun setBuffer(buffer: ByteArray) {

    }
}
