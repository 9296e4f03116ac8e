/*
 * Declares the commands for a fingerprint lock as an annotated interface, with @CommandID on each
 * method and @U8, @U16 or @U32 on its numeric arguments. Each method returns a Command or a
 * TransmissionCommand, typed by the result model that its reply parses into. The lock info, key,
 * time, alert, lock, unlock and key change methods reuse keybox result types. The record,
 * password, alias, unlock time and finger methods use finger models. Some ids belong to more than
 * one method: 0x21, 0x22, 0x51, 0x33 and 0x55.
 */
package com.soltavex.support.ble.protocol.finger

import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.TransmissionCommand
import com.soltavex.support.ble.protocol.base.model.EmptyResult
import com.soltavex.support.ble.protocol.base.model.ErrorResult
import com.soltavex.support.ble.protocol.base.model.WriteResult
import com.soltavex.support.ble.protocol.finger.model.AssociateFingerResult
import com.soltavex.support.ble.protocol.finger.model.FingerAliasResult
import com.soltavex.support.ble.protocol.finger.model.FingerClearRecordResult
import com.soltavex.support.ble.protocol.finger.model.FingerPwdControlResult
import com.soltavex.support.ble.protocol.finger.model.FingerPwdResult
import com.soltavex.support.ble.protocol.finger.model.FingerRandomCodeResult
import com.soltavex.support.ble.protocol.finger.model.FingerRecordResult
import com.soltavex.support.ble.protocol.finger.model.FingerStartInputResult
import com.soltavex.support.ble.protocol.finger.model.FingerUnlockTimeResult
import com.soltavex.support.ble.protocol.keybox.model.KeyboxAlertResult
import com.soltavex.support.ble.protocol.keybox.model.KeyboxKeyResult
import com.soltavex.support.ble.protocol.keybox.model.KeyboxLockInfoResult
import com.soltavex.support.ble.protocol.keybox.model.KeyboxLockResult
import com.soltavex.support.ble.protocol.keybox.model.KeyboxModifyDeviceKeyResult
import com.soltavex.support.ble.protocol.keybox.model.KeyboxSetTimestampResult
import com.soltavex.support.ble.protocol.keybox.model.KeyboxUnlockResult
import com.soltavex.support.ble.rover.annotations.CommandID
import com.soltavex.support.ble.rover.annotations.NoResponse
import com.soltavex.support.ble.rover.annotations.U16
import com.soltavex.support.ble.rover.annotations.U32
import com.soltavex.support.ble.rover.annotations.U8

interface FingerCommands {
    /**
     * 获取锁信息
     */
    @CommandID(0x31)
    fun getLockInfo(@U8 data: Int = 0x01): Command<KeyboxLockInfoResult>

    /**
     * 获取软件秘钥
     */
    @CommandID(0x01)
    fun getKey(deviceKey: String): Command<KeyboxKeyResult>

    /**
     * 校准时间 timestamp要校准的时间戳
     */
    @CommandID(0x02)
    fun setTimestamp(@U32 timestamp: Long): Command<KeyboxSetTimestampResult>

    /**
     * 设置提示音
     */
    @CommandID(0x03)
    fun setAlert(@U8 data: Int): Command<KeyboxAlertResult>

    /**
     * 错误信息
     */
    @CommandID(0x10)
    fun error(): Command<ErrorResult>

    /**
     * 锁车
     */
    @CommandID(0x22)
    fun lock(): Command<KeyboxLockResult>

    /**
     * 开始写入
     */
    @CommandID(value = 0xFB, responseCmd = 0xFC)
    fun startWrite(
            @U8 type: Int,
            @U16 totalPack: Int,
            @U16 crc: Int,
            @U8 deviceType: Int,
            updateKey: String
    ): Command<WriteResult>

    /**
     * 写入升级文件。pack:总包中的第几包。
     */
    @CommandID(value = 0x00, responseCmd = 0xFC)
    fun write(
            @U16 pack: Int,
            data: ByteArray
    ): TransmissionCommand<WriteResult>

    /**
     * 结束写入
     */
    @NoResponse
    fun endWrite(
            @U16 pack: Int,
            data: ByteArray
    ): TransmissionCommand<Void>

    /**
     * 开锁
     */
    @CommandID(0x21)
    fun unlock(@U8 mode: Int = 0x01, @U32 uid: Long, @U32 timestamp: Long, @U8 unlockType: Int = 0): Command<KeyboxUnlockResult>

    /**
     * 开锁回复
     */
    @NoResponse
    @CommandID(value = 0x21)
    fun unlockReply(@U8 mode: Int = 0x02): Command<Void>

    /**
     * 锁车回复
     */
    @NoResponse
    @CommandID(value = 0x22)
    fun lockReply(@U8 mode: Int = 0x02): Command<Void>

    /**
     * 获取开锁记录
     */
    @CommandID(value = 0x51)
    fun getUnlockRecord(
            @U8 mode: Int = 0x01,
            @U8 user: Int,
            @U8 startIndex: Int,
            @U8 numCount: Int
    ): Command<FingerRecordResult>

    /**
     * 开锁记录回复
     */
    @NoResponse
    @CommandID(value = 0x51)
    fun recordReply(@U8 mode: Int = 0x02, @U16 index: Int): Command<Void>

    /**
     * 删除记录
     */
    @CommandID(value = 0x52)
    fun cleanUnlockRecord(@U8 mode: Int = 1): Command<FingerClearRecordResult>

    /**
     * 重置秘钥
     */
    @CommandID(value = 0x33)
    fun resetDeviceKey(@U8 mode: Int = 0x02, deviceKey: String): Command<KeyboxModifyDeviceKeyResult>

    /**
     * 修改秘钥
     */
    @CommandID(value = 0x33)
    fun modifyDeviceKey(@U8 mode: Int = 0x01, deviceKey: String): Command<KeyboxModifyDeviceKeyResult>

    /**
     * 关机
     */
    @CommandID(value = 0x13)
    fun shutdown(@U8 mode: Int = 0x00, @U8 data: Int = 0x01): Command<EmptyResult>

    /**
     * 开始输入密码
     */
    @CommandID(value = 0x53)
    fun startInputPwd(@U8 user: Int, @U8 mode: Int): Command<FingerStartInputResult>

    /**
     * 控制密码
     */
    @CommandID(value = 0x54)
    fun pwdControl(
            @U8 type: Int,
            @U8 user: Int,
            @U8 mode: Int,
            code: ByteArray
    ): Command<FingerPwdControlResult>

    /**
     * 获取密码列表
     */
    @CommandID(value = 0x56)
    fun getPwdList(@U8 user: Int): Command<FingerPwdResult>

    /**
     * 设置用户别名
     */
    @CommandID(value = 0x57)
    fun setUserAlias(
            @U8 user: Int,
            @U8 mode: Int,
            @U8 startIndex: Int,
            @U8 numCount: Int,
            alias: String
    ): Command<FingerAliasResult>

    /**
     * 随机密码配置
     */
    @CommandID(value = 0x55)
    fun randomPwdConfig(
            @U8 maxLen: Int,
            @U32 validTime: Long
    ): Command<FingerRandomCodeResult>

    /**
     * 设置密码使用时间
     */
    @CommandID(value = 0x55)
    fun setUnlockTime(
            @U8 user: Int,
            @U8 mode: Int,
            @U32 startTime: Long,
            @U32 endTime: Long,
            @U8 week: Int,
            @U8 group: Int
    ): Command<FingerUnlockTimeResult>


    /**
     * 关联指纹
     */
    @CommandID(value = 0x58)
    fun associateFingers(
            @U8 user: Int,
            @U8 mode: Int,
            number: ByteArray
    ): Command<AssociateFingerResult>
}
