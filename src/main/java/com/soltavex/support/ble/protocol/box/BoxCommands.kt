/*
 * Declares the box lock's command set as an interface. Each method has a command id annotation and
 * a width annotation on each parameter. Each returns a Command typed with the model its reply is
 * parsed into.
 */
package com.soltavex.support.ble.protocol.box

import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.model.KeyResult
import com.soltavex.support.ble.protocol.box.model.BoxLockInfoResult
import com.soltavex.support.ble.protocol.box.model.BoxLockResult
import com.soltavex.support.ble.protocol.box.model.BoxLowUnlockConfigResult
import com.soltavex.support.ble.protocol.box.model.BoxUnlockResult
import com.soltavex.support.ble.rover.annotations.CommandID
import com.soltavex.support.ble.rover.annotations.U32
import com.soltavex.support.ble.rover.annotations.U8

interface BoxCommands {

    @CommandID(0x01)
    fun getKey(deviceKey: String): Command<KeyResult>

    /**
     * Unlock and lock share a layout of mode, uid and timestamp. Callers may omit mode, which
     * defaults to 0x01, but uid, timestamp and unlockType must be given.
     */
    @CommandID(0x05)
    fun unlock(
        @U8 mode: Int = 0x01,
        @U32 uid: Long,
        @U32 timestamp: Long,
        @U8 unlockType: Int
    ): Command<BoxUnlockResult>

    @CommandID(0x06)
    fun lock(
        @U8 mode: Int = 0x01,
        @U32 uid: Long,
        @U32 timestamp: Long,
        @U8 reserve: Int = 0
    ): Command<BoxLockResult>

    @CommandID(0x31)
    fun getLockInfo(
        @U8 control: Int = 0x01
    ): Command<BoxLockInfoResult>

    @CommandID(0x35)
    fun lowUnlockConfig(
        @U8 mode: Int = 0x01,
        @U8 data: Int
    ): Command<BoxLowUnlockConfigResult>
}
