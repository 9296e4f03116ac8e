/*
 * Treats an empty reply as success and any reply that carries bytes as failure.
 */
package com.soltavex.support.ble.protocol.base.model

import com.soltavex.support.ble.core.BufferDeserializable

class PureUpgradeResult : BufferDeserializable {
    var isSuccess = false

    override fun toString(): String {
        return "PureUpgradeResult(isSuccess=$isSuccess)"
    }

    override fun setBuffer(buffer: ByteArray) {
        isSuccess = buffer.size == 0
    }
}
