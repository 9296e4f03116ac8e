/*
 * Marks an update-id error reply and discards whatever payload arrives.
 */
package com.soltavex.support.ble.protocol.wheelchair.model

import com.soltavex.support.ble.core.BufferDeserializable

class WcUpdateIdErrorResult : BufferDeserializable {
    override fun setBuffer(buffer: ByteArray) {

    }
}
