/*
 * Declares commands as annotated interface methods: CommandID gives each id, U8 and U32 tag
 * numeric arguments, and every method except recv is NoResponse and returns Command<Void>.
 */
package com.soltavex.support.ble.protocol.bloom

import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.bloom.model.BloomResult
import com.soltavex.support.ble.rover.annotations.CommandID
import com.soltavex.support.ble.rover.annotations.NoResponse
import com.soltavex.support.ble.rover.annotations.U32
import com.soltavex.support.ble.rover.annotations.U8

interface BloomCommands {
    @NoResponse
    @CommandID(0x01)
    fun setKey(inputKey: ByteArray): Command<Void>


    @NoResponse
    @CommandID(0x02)
    fun deleteKey(oldKey: ByteArray): Command<Void>


    @NoResponse
    @CommandID(0x05)
    fun setUnlockMode(@U8 data: Int): Command<Void>

    @NoResponse
    @CommandID(0x06)
    fun playVoice(@U8 data: Int = 0x2): Command<Void>

    /**
     * Shares id 0x05 with setUnlockMode. A call to unlock() with no arguments resolves here with
     * 0x80, and unlock(1000L) picks the 0x9 overload.
     */
    @NoResponse
    @CommandID(0x05)
    fun unlock(@U8 data: Int = 0x80): Command<Void>

    @CommandID(0xff)
    fun recv(): Command<BloomResult>
    /**
     * Same id 0x06 as playVoice; only the default byte differs, 0x30 versus 0x2.
     */
    @NoResponse
    @CommandID(0x06)
    fun shutdown(@U8 data: Int = 0x30): Command<Void>

    @NoResponse
    @CommandID(0x9)
    fun unlock(@U32 timestamp: Long): Command<Void>

    @NoResponse
    @CommandID(0x7)
    fun heartbeat(@U8 data: Int = 0): Command<Void>

    /**
     * Carries the same id and annotations as setKey, so only the name differs.
     */
    @CommandID(0x01)
    @NoResponse
    fun checkKey(inputKey: ByteArray): Command<Void>

}
