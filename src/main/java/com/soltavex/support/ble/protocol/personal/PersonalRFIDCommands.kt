/*
 * Declares the lock device's BLE commands as an annotated interface. @CommandID gives the command
 * byte, U8 and U32 fix each argument's width, and the type argument of Command names the model
 * class that parses the reply. Several methods carry Kotlin default values, so callers can leave
 * out fixed bytes such as the mode. lock and lockReply share 0x15, and unlock and unlockReply
 * share 0x05; each reply variant defaults mode to 2 instead of 1, is marked @NoResponse and has a
 * Void result. setPassword and getKey take a String with no width annotation.
 */
package com.soltavex.support.ble.protocol.personal

import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.model.ErrorResult
import com.soltavex.support.ble.protocol.personal.model.DeleteRFIDResult
import com.soltavex.support.ble.protocol.personal.model.EnterRFIDResult
import com.soltavex.support.ble.protocol.personal.model.PersonalConfigResult
import com.soltavex.support.ble.protocol.personal.model.PersonalKeyResult
import com.soltavex.support.ble.protocol.personal.model.PersonalLockInfoResult
import com.soltavex.support.ble.protocol.personal.model.PersonalLockResult
import com.soltavex.support.ble.protocol.personal.model.PersonalOldDataResult
import com.soltavex.support.ble.protocol.personal.model.PersonalUnlockResult
import com.soltavex.support.ble.protocol.personal.model.ReadRFIDResult
import com.soltavex.support.ble.protocol.personal.model.SetKeyResult
import com.soltavex.support.ble.rover.annotations.CommandID
import com.soltavex.support.ble.rover.annotations.NoResponse
import com.soltavex.support.ble.rover.annotations.U32
import com.soltavex.support.ble.rover.annotations.U8

/**
 * deleteRFID takes cardHigh and lowHigh as two U32 values, the same split that EnterRFIDResult
 * decodes into high and low. personalConfig sends four U8 bytes, and PersonalConfigResult checks
 * for a four-byte reply. cleanOldData is typed Boolean rather than a model class.
 */
interface PersonalRFIDCommands {
    /**
     * 锁车开启
     */
    @CommandID(0x15)
    fun lock(
        @U8 mode: Int = 1,
        @U32 unlockTimestamp: Long,
        @U32 unlockStatusTimestamp: Long,
    ): Command<PersonalLockResult>

    /**
     * 锁车开启应答
     */
    @NoResponse
    @CommandID(0x15)
    fun lockReply(@U8 mode: Int = 2): Command<Void>

    /**
     * 解锁
     */
    @CommandID(0x05)
    fun unlock(
        @U8 mode: Int = 1,
        @U32 uid: Long,
        @U32 timestamp: Long,
        @U8 unlockType: Int
    ): Command<PersonalUnlockResult>

    /**
     * 解锁应答
     */
    @NoResponse
    @CommandID(0x05)
    fun unlockReply(@U8 mode: Int = 2): Command<Void>


    /**
     * 获取锁信息
     */
    @CommandID(0x31)
    fun getLockInfo(@U8 control: Int = 1): Command<PersonalLockInfoResult>


    /**
     * 设置密码
     */
    @CommandID(0x20)
    fun setPassword(deviceKey: String): Command<SetKeyResult>

    /**
     * 全局设置
     */
    @CommandID(0x61)
    fun personalConfig(
        @U8 bleUnlock: Int = 0,
        @U8 buttonUnlock: Int = 0,
        @U8 p2: Int = 0,
        @U8 placeholder: Int = 0,
    ): Command<PersonalConfigResult>

    /**
     * 电源控制
     */
    @NoResponse
    @CommandID(0x91)
    fun powerControl(@U8 mode: Int): Command<Void>


    /**
     * 获取旧日志
     */
    @CommandID(0x51)
    fun getOldData(@U8 data: Int = 1): Command<PersonalOldDataResult>

    /**
     * 清除旧日志
     */
    @CommandID(0x52)
    fun cleanOldData(@U8 data: Int = 1): Command<Boolean>

    /**
     * 错误数据
     */
    @CommandID(0x10)
    fun error(): Command<ErrorResult>

    /**
     * 获取key
     */
    @CommandID(0x01)
    fun getKey(deviceKey: String): Command<PersonalKeyResult>

    /**
     * 录入RFID
     */
    @CommandID(0x85)
    fun enterRFID(@U8 data: Int = 1): Command<EnterRFIDResult>

    /**
     * 读取RFID
     */
    @CommandID(0x87)
    fun readRFID(@U8 index: Int): Command<ReadRFIDResult>

    /**
     * 删除RFID
     */
    @CommandID(0x86)
    fun deleteRFID(@U32 cardHigh: Long, @U32 lowHigh: Long): Command<DeleteRFIDResult>


}
