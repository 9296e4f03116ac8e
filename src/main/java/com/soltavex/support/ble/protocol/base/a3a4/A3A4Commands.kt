package com.soltavex.support.ble.protocol.base.a3a4

import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.rover.annotations.CommandID

/**
 * Commands every A3 A4 device answers.
 */
interface A3A4Commands {

    /** Asks for the session key; the device key travels as text. */
    @CommandID(0x01)
    fun getKey(deviceKey: String): Command<A3A4KeyResult>
}
