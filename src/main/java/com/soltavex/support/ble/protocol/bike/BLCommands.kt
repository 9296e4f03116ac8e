/*
 * Declares the bike transfers as annotated methods. CommandID gives the request byte and, where
 * the answer comes under another byte, its responseCmd. U8, U16 and U32 give each argument's width
 * in the request. Every data pack uses command 0x00 and is a TransmissionCommand, so it follows
 * its start command and is matched to an answer only through its responseCmd.
 */
package com.soltavex.support.ble.protocol.bike

import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.TransmissionCommand
import com.soltavex.support.ble.protocol.base.model.PureUpgradeResult
import com.soltavex.support.ble.protocol.base.model.ReadResult
import com.soltavex.support.ble.protocol.base.model.StartReadResult
import com.soltavex.support.ble.protocol.base.model.UpgradeResult
import com.soltavex.support.ble.protocol.base.model.WriteResult
import com.soltavex.support.ble.protocol.bike.model.BLEndTransmissionResult
import com.soltavex.support.ble.rover.annotations.CommandID
import com.soltavex.support.ble.rover.annotations.NoResponse
import com.soltavex.support.ble.rover.annotations.U16
import com.soltavex.support.ble.rover.annotations.U32
import com.soltavex.support.ble.rover.annotations.U8

/**
 * Transfers of the bike (BL) devices: reading a blob, writing one and upgrading firmware. The ids
 * are those of the U-lock transfers; the pure upgrade, whose answer has no body, uses 0xF2/0xF3.
 */
interface BLCommands {

    @CommandID(value = 0xFA)
    fun startRead(): Command<StartReadResult>

    @CommandID(value = 0xFB)
    fun read(@U16 pack: Int, @U8 deviceType: Int): Command<ReadResult>

    /**
     * This is answered under 0xFD, the same byte the write packs are answered under. So the start
     * and every data pack resolve to a WriteResult.
     */
    @CommandID(value = 0xFC, responseCmd = 0xFD)
    fun startWrite(
        @U16 totalPack: Int,
        @U16 crc: Int,
        @U8 deviceType: Int,
        @U32 reserve: Long = 0x00
    ): Command<WriteResult>

    @CommandID(value = 0x00, responseCmd = 0xFD)
    fun write(@U16 pack: Int, data: ByteArray): TransmissionCommand<WriteResult>

    /**
     * This has the same request shape as write, but it is answered under 0xFF, the byte that
     * endTransmission sends.
     */
    @CommandID(value = 0x00, responseCmd = 0xFF)
    fun endWrite(@U16 pack: Int, data: ByteArray): TransmissionCommand<BLEndTransmissionResult>

    /** The last pack of an upgrade: it ends the transfer instead of asking for the next pack. */
    @CommandID(value = 0x00, responseCmd = 0xFF)
    fun endWriteTransmission(@U16 pack: Int, data: ByteArray): TransmissionCommand<BLEndTransmissionResult>

    /**
     * Sent as cmd 0xFF with one U8 argument. It is marked NoResponse, so no responseCmd is given.
     */
    @NoResponse
    @CommandID(value = 0xFF)
    fun endTransmission(@U8 cmd: Int): Command<Void>

    /**
     * The start and every upgrade pack are answered under 0xF1. updateKey follows the deviceType
     * byte.
     */
    @CommandID(value = 0xF0, responseCmd = 0xF1)
    fun startUpgrade(
        @U16 totalPack: Int,
        @U16 crc: Int,
        @U8 deviceType: Int,
        updateKey: String
    ): Command<UpgradeResult>

    @CommandID(value = 0x00, responseCmd = 0xF1)
    fun upgrade(@U16 pack: Int, data: ByteArray): TransmissionCommand<UpgradeResult>

    /**
     * This has the same shape as startUpgrade, but it uses 0xF2 and is answered under 0xF3.
     */
    @CommandID(value = 0xF2, responseCmd = 0xF3)
    fun startPureUpgrade(
        @U16 totalPack: Int,
        @U16 crc: Int,
        @U8 deviceType: Int,
        updateKey: String
    ): Command<PureUpgradeResult>

    @CommandID(value = 0x00, responseCmd = 0xF3)
    fun pureUpgrade(@U16 pack: Int, data: ByteArray): TransmissionCommand<PureUpgradeResult>
}
