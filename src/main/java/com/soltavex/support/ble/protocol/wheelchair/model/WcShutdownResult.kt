/*
 * Marks a shutdown reply whose payload is accepted and then ignored.
 */
package com.soltavex.support.ble.protocol.wheelchair.model

import com.soltavex.support.ble.core.BufferDeserializable

class WcShutdownResult : BufferDeserializable {
    override fun setBuffer(buffer: ByteArray) {

    }
}
