/*
 * Runs a BLE session with a personal lock over an ABDE link using Bloom packs. initConfig reads
 * the lock status from replies to command 0x00FF and sends a key check or a key set until the lock
 * reports ready; it then tells the listener and starts a heartbeat. send wraps each Command in a
 * BloomPack that carries the stored key material, and onReceived fills the response that send
 * registered.
 */
package com.soltavex.support.ble.session.sub

import com.soltavex.support.ble.core.ICommand
import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.core.IResponse
import com.soltavex.support.ble.exception.BleException
import com.soltavex.support.ble.link.abde.ABDELink
import com.soltavex.support.ble.profile.sub.PersonalLockProfileManager
import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.bloom.BloomPack
import com.soltavex.support.ble.protocol.bloom.BloomPackAdapter
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.session.BaseBuilder
import com.soltavex.support.ble.session.BaseSession
import com.soltavex.support.ble.utils.AppExecutors

/**
 * The builder is given the lock profile manager and the Bloom pack adapter before the link is
 * created from it.
 */
class PersonalLockUpdateSession(build: BaseBuilder<PersonalLockUpdateSession>) : BaseSession(
    link = ABDELink(
        build.profileManager(PersonalLockProfileManager())
            .packAdapter(BloomPackAdapter())
    ), build = build
) {

    /**
     * Both key values are read once, at construction; a missing value throws BleException with
     * code 1.
     */
    private val keyOrg: ByteArray = build.keyOrg ?: throw BleException(code = 1, msg = "keyOrg = null")
    private val inputKey: String = build.deviceKey ?: throw BleException(code = 1, msg = "deviceKey = null")

    class Builder : BaseBuilder<PersonalLockUpdateSession>() {
        override fun build(): PersonalLockUpdateSession {
            return PersonalLockUpdateSession(this)
        }
    }


    // Device key characters packed into a 4-byte buffer.
    internal fun getInputKeyBytes(): ByteArray {
        // Each character code is cut to its low byte and stored in order, and unused bytes stay
        // zero, so the key "12" gives 0x31, 0x32, 0x00, 0x00.
        return ByteArray(4).also { bytes ->
            for (i in 0 until inputKey.length) {
                bytes[i] = inputKey[i].code.toByte()
            }
        }
    }

    override fun initConfig() {
        val response =
            getResponse(cmd = 0x00FF)
        response.setResultCall(object : IResponse.ResponseCall {
            override fun onResult(org: ByteArray) {
                // Lock status: 0x08 means the key must be checked, no key bit means it must be set,
                // otherwise the session is ready once one of the low bits is set.
                val status = org[1].toInt() and 0xFF
                // Branch order matters: exactly 0x08 checks the key, a clear 0x08 bit sets it, and
                // 0x08 with a low bit (for example 0x09) means ready; a status such as 0x0C
                // matches no branch, so nothing is sent.
                when {
                    status == 0x08 -> {
                        call(CommandManager.bloomCommand.checkKey(getInputKeyBytes())).execute()
                    }
                    status and 0x08 == 0x00 -> {
                        call(CommandManager.bloomCommand.setKey(getInputKeyBytes())).execute()
                    }
                    status and 0x03 != 0x00 -> {
                        // Removing the callback keeps later status replies from repeating the
                        // ready steps.
                        response.setResultCall(null)
                        AppExecutors.MAIN_THREAD.execute { sessionListener?.onReady() }
                        // Pending handler messages are dropped before the first heartbeat is
                        // scheduled one second later.
                        handler.removeCallbacksAndMessages(null)
                        handler.postDelayed(heartbeatRunnable, 1000)
                    }
                }
            }
        })
    }

    private val heartbeatRunnable =
        object : Runnable {
            override fun run() {
                // The runnable posts itself again every five seconds only while connected, so the
                // heartbeat stops on its own after a disconnect.
                if (isConnect) {
                    handler.postDelayed(this, 5000L)
                    call(
                        CommandManager.bloomCommand.heartbeat()
                    ).execute()
                }
            }

        }

    override fun send(command: ICommand<*>): IResponse {
        val response =
            getResponse(cmd = if (command.responseCmd == 0) command.cmd else command.responseCmd)
        response.reset()
        // Commands of other types are not sent, but the caller still gets the registered response.
        if (command is Command<*>) {
            val out = BloomPack()
            out.cmd = command.cmd
            out.payload = command.data
            out.keyOrg = keyOrg
            out.inputKey = getInputKeyBytes()
            link.sendTo(out)
        }
        return response
    }

    override fun onReceived(pack: IPack) {
        if (pack is BloomPack) {
            // The payload is stored under the packet's command code, which is the same key that
            // send uses to register the expected reply.
            getResponse(pack.cmd).apply {
                result = pack.payload
            }
        }
    }

}
