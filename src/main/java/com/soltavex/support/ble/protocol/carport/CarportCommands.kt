/*
 * Declares the carport lock's key request and its transfers. A read starts with 0xFA and then asks
 * for each pack with 0xFB. A write starts with 0xFC, and the start and every write pack are
 * answered under 0xFD.
 */
package com.soltavex.support.ble.protocol.carport

import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.TransmissionCommand
import com.soltavex.support.ble.protocol.base.model.KeyResult
import com.soltavex.support.ble.protocol.base.model.ReadResult
import com.soltavex.support.ble.protocol.base.model.WriteResult
import com.soltavex.support.ble.protocol.carport.model.CarportStartReadResult
import com.soltavex.support.ble.rover.annotations.CommandID
import com.soltavex.support.ble.rover.annotations.NoResponse
import com.soltavex.support.ble.rover.annotations.U16
import com.soltavex.support.ble.rover.annotations.U8

/**
 * Key and transfers of the carport lock; the transfer ids are those of the U-lock.
 */
interface CarportCommands {

    @CommandID(0x01)
    fun getKey(deviceKey: String): Command<KeyResult>

    @CommandID(value = 0xFA)
    fun startRead(): Command<CarportStartReadResult>

    @CommandID(value = 0xFB)
    fun read(@U16 pack: Int, @U8 deviceType: Int): Command<ReadResult>

    /**
     * Unlike the bike's startWrite, a U8 type comes first and the text updateKey ends the request.
     */
    @CommandID(value = 0xFC, responseCmd = 0xFD)
    fun startWrite(
        @U8 type: Int,
        @U16 totalPack: Int,
        @U16 crc: Int,
        @U8 deviceType: Int,
        updateKey: String
    ): Command<WriteResult>

    @CommandID(value = 0x00, responseCmd = 0xFD)
    fun write(@U16 pack: Int, data: ByteArray): TransmissionCommand<WriteResult>

    /**
     * The last pack goes out as raw data under NoResponse with a Void result. So no end answer is
     * awaited, unlike the bike's endWrite, which is answered under 0xFF.
     */
    @NoResponse
    @CommandID(value = 0x00)
    fun endWrite(@U16 pack: Int, data: ByteArray): TransmissionCommand<Void>
}
