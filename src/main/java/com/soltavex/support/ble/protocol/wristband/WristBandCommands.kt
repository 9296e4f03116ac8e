/*
 * Declares the wristband command set on top of the A3A4 base commands. Each method carries a
 * command ID, and its arguments are marked @U8. The type parameter of Command names the result
 * model for the reply.
 */
package com.soltavex.support.ble.protocol.wristband

import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.a3a4.A3A4Commands
import com.soltavex.support.ble.protocol.base.model.BooleanResult
import com.soltavex.support.ble.protocol.wristband.model.WristBandButtonClickResult
import com.soltavex.support.ble.protocol.wristband.model.WristBandInfoResult
import com.soltavex.support.ble.rover.annotations.CommandID
import com.soltavex.support.ble.rover.annotations.NoResponse
import com.soltavex.support.ble.rover.annotations.U8

interface WristBandCommands : A3A4Commands {

    @CommandID(0x33)
    fun buttonClick(): Command<WristBandButtonClickResult>

    @CommandID(0x33)
    @NoResponse
    fun buttonClickReply(@U8 data: Int): Command<Void>

    @CommandID(0x34)
    fun shockSwitch(@U8 data: Int): Command<BooleanResult>

    @CommandID(0x35)
    fun checkButton(@U8 data: Int): Command<BooleanResult>

    @CommandID(0x36)
    fun motorTest(@U8 data: Int): Command<BooleanResult>

    /**
     * control defaults to 1 when the caller leaves it out.
     */
    @CommandID(0x31)
    fun getInfo(@U8 control: Int = 1): Command<WristBandInfoResult>

    @CommandID(0x32)
    fun syncTime(
        @U8 year: Int,
        @U8 month: Int,
        @U8 day: Int,
        @U8 hour: Int,
        @U8 minute: Int,
        @U8 second: Int
    ): Command<BooleanResult>

}
