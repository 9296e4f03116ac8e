/*
 * Declares the HJ protocol commands as annotated interface methods. Each method's annotations give
 * its command ID, an optional response ID or a no-response mark, and how its numeric parameters
 * are tagged. Its return type names the command wrapper and the result model the reply is parsed
 * into. Upgrade methods return HJUpgradeCommand or TransmissionCommand, while the device queries
 * and controls return Command.
 */
package com.soltavex.support.ble.protocol.hj

import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.HJUpgradeCommand
import com.soltavex.support.ble.protocol.base.TransmissionCommand
import com.soltavex.support.ble.protocol.base.model.WriteResult
import com.soltavex.support.ble.protocol.hj.model.HJBatteryResult
import com.soltavex.support.ble.protocol.hj.model.HJLockResult
import com.soltavex.support.ble.protocol.hj.model.HJLockStatusResult
import com.soltavex.support.ble.protocol.hj.model.HJSetWorkModeResult
import com.soltavex.support.ble.protocol.hj.model.HJTokenResult
import com.soltavex.support.ble.protocol.hj.model.HJUlockResult
import com.soltavex.support.ble.protocol.hj.model.HJWorkModeResult
import com.soltavex.support.ble.protocol.scooter.model.ScooterKeyResult
import com.soltavex.support.ble.rover.annotations.CommandID
import com.soltavex.support.ble.rover.annotations.NoResponse
import com.soltavex.support.ble.rover.annotations.U16
import com.soltavex.support.ble.rover.annotations.U8

interface HJCommands {

    @CommandID(value = 0x01)
    fun getKey(deviceKey: String): HJUpgradeCommand<ScooterKeyResult>

    /**
     * Both startWrite and write name 0xfc as their response command, so replies to the start and
     * to each data packet are matched on the same ID.
     */
    @CommandID(value = 0xfb, responseCmd = 0xfc)
    fun startWrite(
            @U8 type: Int,
            @U16 totalPack: Int,
            @U16 crc: Int,
            @U8 deviceType: Int,
            updateKey: String
    ): HJUpgradeCommand<WriteResult>

    @CommandID(value = 0x00, responseCmd = 0xfc)
    fun write(@U16 pack: Int, data: ByteArray): TransmissionCommand<WriteResult>

    /**
     * Unlike write, this has no CommandID and is marked as expecting no reply.
     */
    @NoResponse
    fun endWrite(@U16 pack: Int, data: ByteArray): TransmissionCommand<Void>

    @CommandID(value = 0x0201)
    fun getBattery(@U8 data: Int = 0x01): Command<HJBatteryResult>

    @CommandID(value = 0x050c)
    fun lock(@U8 data: Int = 0x00): Command<HJLockResult>

    @CommandID(value = 0x050c)
    @NoResponse
    fun lockReply(@U8 data: Int = 0x00): Command<Void>

    @CommandID(value = 0x0501)
    fun unlock(pwd: String): Command<HJUlockResult>

    @CommandID(value = 0x0601)
    fun getToken(@U8 data: Int = 0x01): Command<HJTokenResult>

    @CommandID(value = 0x0520)
    fun getWorkMode(@U8 data: Int = 0x01): Command<HJWorkModeResult>

    @CommandID(value = 0x0521)
    fun setWorkMode(@U8 mode: Int): Command<HJSetWorkModeResult>

    @CommandID(value = 0x050e)
    fun getLockStatus(@U8 data: Int = 0x01): Command<HJLockStatusResult>

    @CommandID(value = 0x0401, responseCmd = 0x0402)
    fun modifyName(name: ByteArray): Command<Boolean>

}
