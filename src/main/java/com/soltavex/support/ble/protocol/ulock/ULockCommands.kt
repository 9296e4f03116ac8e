/*
 * Declares the lock's Bluetooth command set as an annotated interface. Each method's CommandID
 * carries a command byte and an optional responseCmd, the width annotations tag how each argument
 * is sized, and the return type names the result model or the command kind. NoResponse marks the
 * commands that are sent without expecting a reply. Several ids are shared: unlock with
 * unlockReply, lock with lockReply, and 0x00 across the write and upgrade packs.
 */
package com.soltavex.support.ble.protocol.ulock

import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.LogCommand
import com.soltavex.support.ble.protocol.base.TransmissionCommand
import com.soltavex.support.ble.protocol.base.model.ReadResult
import com.soltavex.support.ble.protocol.base.model.StartReadResult
import com.soltavex.support.ble.protocol.base.model.UpgradeResult
import com.soltavex.support.ble.protocol.base.model.WriteResult
import com.soltavex.support.ble.protocol.bike.model.BLEndTransmissionResult
import com.soltavex.support.ble.protocol.ulock.model.ULockInfoResult
import com.soltavex.support.ble.protocol.ulock.model.ULockKeyResult
import com.soltavex.support.ble.protocol.ulock.model.ULockLockResult
import com.soltavex.support.ble.protocol.ulock.model.ULockOldDataResult
import com.soltavex.support.ble.rover.annotations.CommandID
import com.soltavex.support.ble.rover.annotations.NoResponse
import com.soltavex.support.ble.rover.annotations.S32
import com.soltavex.support.ble.rover.annotations.U16
import com.soltavex.support.ble.rover.annotations.U32
import com.soltavex.support.ble.rover.annotations.U8

interface ULockCommands {

    @CommandID(0x11)
    fun getKey(deviceKey: String): Command<ULockKeyResult>

    @CommandID(0x21)
    fun unlock(@S32 uid: Int, @U32 timestamp: Long): Command<Boolean>

    /**
     * This uses the same 0x21 id as unlock but has no arguments and no reply.
     */
    @NoResponse
    @CommandID(0x21)
    fun unlockReply(): Command<Void>

    @CommandID(0x22)
    fun lock(): Command<ULockLockResult>

    @NoResponse
    @CommandID(0x22)
    fun lockReply(): Command<Void>

    @CommandID(0x51)
    fun getOldData(): Command<ULockOldDataResult>

    @CommandID(0x52)
    fun cleanOldData(): Command<Boolean>

    @CommandID(0x31)
    fun getLockInfo(): Command<ULockInfoResult>

    @CommandID(value = 0xFA)
    fun startRead(): Command<StartReadResult>

    @CommandID(value = 0xFB)
    fun read(@U16 pack: Int, @U8 deviceType: Int): Command<ReadResult>

    /**
     * Its responseCmd 0xFD is the same as write's, and reserve is sent as zero unless the caller
     * passes a value.
     */
    @CommandID(value = 0xFC, responseCmd = 0xFD)
    fun startWrite(
        @U16 totalPack: Int,
        @U16 crc: Int,
        @U8 deviceType: Int,
        @U32 reserve: Long = 0x00
    ): Command<WriteResult>

    /**
     * write and endWrite both send id 0x00 and differ only in responseCmd (0xFD versus 0xFF).
     */
    @CommandID(value = 0x00, responseCmd = 0xFD)
    fun write(@U16 pack: Int, data: ByteArray): TransmissionCommand<WriteResult>

    @CommandID(value = 0x00, responseCmd = 0xFF)
    fun endWrite(@U16 pack: Int, data: ByteArray): TransmissionCommand<BLEndTransmissionResult>

    /**
     * The command byte 0xFF is the same value endWrite uses as its responseCmd.
     */
    @NoResponse
    @CommandID(value = 0xFF)
    fun endTransmission(@U8 cmd: Int): Command<Void>

    @NoResponse
    @CommandID(value = 0x90)
    fun shutdown(): Command<Void>

    @CommandID(value = 0xCC, responseCmd = 0xC7)
    fun getLog(@U8 deviceType: Int): LogCommand<String>

    /**
     * updateKey has no width annotation, unlike the numeric arguments.
     */
    @CommandID(value = 0xF0, responseCmd = 0xF1)
    fun startUpgrade(
        @U16 totalPack: Int,
        @U16 crc: Int,
        @U8 deviceType: Int,
        updateKey: String
    ): Command<UpgradeResult>

    /**
     * Upgrade packs send id 0x00 and expect replies on 0xF1, the same as startUpgrade.
     */
    @CommandID(value = 0x00, responseCmd = 0xF1)
    fun upgrade(@U16 pack: Int, data: ByteArray): TransmissionCommand<UpgradeResult>
}
