/*
 * Declares the meter command set as annotated methods, each carrying a command number, with
 * parameters tagged U8 or U32 or passed as raw byte arrays. The generic type of the returned
 * MeterCommand names the model a reply is read into, and some methods carry a NoResponse mark. One
 * upgrade flow uses commands 7, 8, 9 and 12. A V2 flow uses 48, 50, 51, 52 and 53, and most of its
 * steps return BfOtaRequest. Command 34 is shared by five navigation-map methods that differ only
 * in their parameter layout, their result type and whether they carry the NoResponse mark.
 */
package com.soltavex.support.ble.protocol.meter

import com.soltavex.support.ble.protocol.base.MeterCommand
import com.soltavex.support.ble.protocol.meter.bf.BfOtaRequest
import com.soltavex.support.ble.protocol.meter.model.MeterReadResult
import com.soltavex.support.ble.protocol.meter.model.MeterWriteResult
import com.soltavex.support.ble.rover.annotations.CommandID
import com.soltavex.support.ble.rover.annotations.NoResponse
import com.soltavex.support.ble.rover.annotations.U32
import com.soltavex.support.ble.rover.annotations.U8

interface MeterCommands {

    /**
     * info 读取仪表数据
     */
    @CommandID(1)
    fun meterRead(
            @U8 deviceType: Int,
            @U8 infoType: Int,
            @U8 addr: Int
    ): MeterCommand<MeterReadResult>


    /**
     * info 仪表写数据
     */
    @CommandID(2)
    fun meterWrite(
            @U8 deviceType: Int,
            @U8 infoType: Int,
            data: ByteArray
    ): MeterCommand<MeterWriteResult>


    /**
     * info 监听仪表数据
     */
    @CommandID(6)
    fun meterMonitor(
            @U8 deviceType: Int,
            @U8 infoType: Int,
            @U8 addr: Int
    ): MeterCommand<MeterReadResult>


    /**
     * Takes the same parameters as eventNotification on command 33, but carries no NoResponse
     * mark.
     */
    @CommandID(32)
    fun certification(
            @U8 deviceType: Int,
            @U8 ack: Int,
            data: ByteArray
    ): MeterCommand<MeterWriteResult>


    @NoResponse
    @CommandID(33)
    fun eventNotification(
            @U8 deviceType: Int,
            @U8 ack: Int,
            data: ByteArray
    ): MeterCommand<MeterWriteResult>


    /**
     * Sends the file length and checksum together, whereas startUpgrade on command 7 sends only
     * the length and leaves the checksum to upgradeCheck on command 9.
     */
    @CommandID(48)
    fun startUpgradeV2(
            @U8 deviceType: Int,
            @U8 ack: Int,
            @U32 fileLength: Int,
            @U32 checkSum: Long
    ): MeterCommand<BfOtaRequest>


    /**
     * ack defaults to 0 here, as it does in upgradeCheck, deviceReset and cancelUpgrade, so
     * callers can omit it.
     */
    @CommandID(7)
    fun startUpgrade(
            @U8 deviceType: Int,
            @U8 ack: Int = 0,
            @U32 fileLength: Int
    ): MeterCommand<MeterWriteResult>

    /**
     * Takes a dataStart alongside the checksum, which upgradeCheck on command 9 does not.
     */
    @CommandID(51)
    fun upgradeCheckV2(
            @U8 deviceType: Int,
            @U8 ack: Int,
            @U32 dataStart: Long,
            @U32 checkSum: Long
    ): MeterCommand<BfOtaRequest>


    @CommandID(9)
    fun upgradeCheck(
            @U8 deviceType: Int,
            @U8 ack: Int = 0,
            @U32 checkSum: Long
    ): MeterCommand<MeterWriteResult>


    /**
     * Returns MeterReadResult, like meterRead, rather than the BfOtaRequest returned by the other
     * V2 steps that declare a result.
     */
    @CommandID(52)
    fun upgradeV2Result(
            @U8 deviceType: Int,
            @U8 ack: Int,
            @U8 dataLength: Int
    ): MeterCommand<MeterReadResult>


    /**
     * This is the only command here whose result type is Void, and it carries the NoResponse mark.
     */
    @NoResponse
    @CommandID(50)
    fun sendUpgradeDataV2(
            @U8 deviceType: Int,
            @U8 ack: Int,
            data: ByteArray
    ): MeterCommand<Void>


    /**
     * Unlike sendUpgradeDataV2 on command 50, this call carries no NoResponse mark.
     */
    @CommandID(8)
    fun sendUpgradeData(
            @U8 deviceType: Int,
            @U8 ack: Int,
            data: ByteArray
    ): MeterCommand<MeterWriteResult>


    @NoResponse
    @CommandID(10)
    fun deviceReset(
            @U8 deviceType: Int,
            @U8 ack: Int = 0
    ): MeterCommand<MeterWriteResult>

    @NoResponse
    @CommandID(35)
    fun navigationFontUpdate(
            @U8 deviceType: Int,
            @U8 ack: Int,
            data: ByteArray
    ): MeterCommand<MeterWriteResult>


    /**
     * Shares command 34 and all its parameters with navigationMapUpdate; the two differ only in
     * the NoResponse mark.
     */
    @CommandID(34)
    fun navigationMapUpdateSync(
            @U8 deviceType: Int,
            @U8 ack: Int,
            data: ByteArray
    ): MeterCommand<BfOtaRequest>


    @CommandID(34)
    @NoResponse
    fun navigationMapUpdate(
            @U8 deviceType: Int,
            @U8 ack: Int,
            data: ByteArray
    ): MeterCommand<BfOtaRequest>


    /**
     * Reuses command 34 but sends an info type and a clear type in place of the device type and
     * ack, so the meaning of the leading bytes depends on which method is called.
     */
    @CommandID(34)
    @NoResponse
    fun navigationMapUpdateRequest(
            @U8 infoType: Int,
            @U8 infoClearType: Int,
            @U8 dataLength: Int
    ): MeterCommand<BfOtaRequest>


    @CommandID(34)
    @NoResponse
    fun navigationMapUpdateResult(
            @U8 infoType: Int,
            @U8 infoClearType: Int,
            @U8 dataLength: Int
    ): MeterCommand<MeterReadResult>

    /**
     * Carries a dataStart and a checksum under command 34, the same pair that upgradeCheckV2
     * sends.
     */
    @CommandID(34)
    @NoResponse
    fun navigationMapUpdateCheck(
            @U8 infoType: Int,
            @U8 infoClearType: Int,
            @U32 dataStart: Long,
            @U32 checkSum: Long
    ): MeterCommand<MeterWriteResult>


    @CommandID(12)
    @NoResponse
    fun cancelUpgrade(
            @U8 deviceType: Int,
            @U8 ack: Int = 0
    ): MeterCommand<MeterWriteResult>

    /**
     * Its second parameter is named msg_type where cancelUpgrade names it ack; both default to 0.
     */
    @CommandID(53)
    @NoResponse
    fun cancelUpgradeV2(
            @U8 deviceType: Int,
            @U8 msg_type: Int = 0
    ): MeterCommand<MeterWriteResult>

}
