/*
 * Accepts any reply buffer and keeps nothing from it.
 */
package com.soltavex.support.ble.protocol.base.model

import com.soltavex.support.ble.core.BufferDeserializable

class EmptyResult : BufferDeserializable {
    override fun setBuffer(buffer: ByteArray) {
    }
}
