/*
 * Parses an RFID enrol reply into a status byte and a card number sent as two 32-bit words.
 */
package com.soltavex.support.ble.protocol.personal.model

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter

class EnterRFIDResult : BufferDeserializable {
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
        // Joins the words as (high shl 32) or low, so high 0x1 and low 0x2 give 0x100000002, which
        // is formatted as 0000000100000002.
        cardId = high shl 32 or low
        cardNumber = String.format("%016X", cardId)
    }

    override fun toString(): String {
        return "EnterRFIDResult(status=$status, high=$high, low=$low, cardId=$cardId, cardNumber=$cardNumber)"
    }
}
