package com.soltavex.support.ble.protocol.personal.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

/**
 * The card stored at an index, laid out as EnterRFIDResult: status, then high and low U32.
 */
class ReadRFIDResult : BufferDeserializable {
    var status: Int = 0
    var high: Long = 0
    var low: Long = 0
    var cardId: Long = 0
    var cardNumber: String = ""

    override fun setBuffer(buffer: ByteArray) {
        if (buffer.size != 9) return
        val bg = BufferConverter(buffer)
        status = bg.u8
        high = bg.u32
        low = bg.u32
        cardId = high shl 32 or low
        cardNumber = String.format("%016X", cardId)
    }

    override fun toString(): String {
        return "ReadRFIDResult(status=$status, cardId=$cardId, cardNumber=$cardNumber)"
    }
}
