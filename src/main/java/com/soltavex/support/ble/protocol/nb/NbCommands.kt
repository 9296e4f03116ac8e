/*
 * Describes the NB device's BLE commands as an annotated interface. On each method, @CommandID
 * gives the request's command byte and, where set, the command byte expected in the reply, and the
 * width annotations fix how each argument is encoded. The type argument of Command names the model
 * class for the reply. The read start and data reads expect reply 0xFB, while the write start and
 * write packets expect 0xFC.
 */
package com.soltavex.support.ble.protocol.nb

import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.TransmissionCommand
import com.soltavex.support.ble.protocol.base.model.ReadResult
import com.soltavex.support.ble.protocol.base.model.WriteResult
import com.soltavex.support.ble.protocol.nb.model.NbLogDataResult
import com.soltavex.support.ble.protocol.nb.model.NbLogResult
import com.soltavex.support.ble.protocol.scooter.model.ScooterStartReadResult
import com.soltavex.support.ble.rover.annotations.CommandID
import com.soltavex.support.ble.rover.annotations.NoResponse
import com.soltavex.support.ble.rover.annotations.S32
import com.soltavex.support.ble.rover.annotations.U16
import com.soltavex.support.ble.rover.annotations.U8

interface NbCommands {
    /**
     * 启动读取
     */
    @CommandID(responseCmd = 0xFB, value = 0xFA)
    fun startRead(): Command<ScooterStartReadResult>

    /**
     * 读取数据
     */
    @CommandID(responseCmd = 0xFB, value = 0xFC)
    fun read(@U16 pack: Int, @U8 deviceType: Int): Command<ReadResult>

    /**
     * 启动写入
     */
    @CommandID(responseCmd = 0xFC, value = 0xFB)
    fun startWrite(
        @U8 type: Int,
        @U16 totalPack: Int,
        @U16 crc: Int,
        @U8 deviceType: Int,
        @S32 updateKey: Int
    ): Command<WriteResult>

    /**
     * 写入数据
     */
    @CommandID(responseCmd = 0xFC, value = 0x00)
    fun write(@U16 pack: Int, data: ByteArray): TransmissionCommand<WriteResult>

    /**
     * 完成写入
     */
    @NoResponse
    fun endWrite(@U16 pack: Int, data: ByteArray): TransmissionCommand<Void>

    /**
     * 读取日志
     */
    @CommandID(0xDA)
    fun readLog(@U8 type: Int): Command<NbLogResult>

    /**
     * 日志监视
     */
    @CommandID(0xD9)
    fun logMonitor(): Command<NbLogDataResult>
}
