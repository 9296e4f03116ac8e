/*
 * Runs a BLE session to a personal lock over an ABDELink using the Bloom pack format. initConfig
 * sends nothing itself; it installs a callback on the response kept under code 0xff. Each status
 * buffer arriving there drives the key handshake until a state ends it. That state reports ready
 * and starts a heartbeat every 5000 ms. Outgoing Commands become BloomPacks carrying the builder's
 * key material, and incoming BloomPacks complete the response registered under their cmd.
 */
package com.soltavex.support.ble.session.sub

import com.soltavex.support.ble.core.ICommand
import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.core.IResponse
import com.soltavex.support.ble.link.abde.ABDELink
import com.soltavex.support.ble.profile.sub.PersonalLockProfileManager
import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.bloom.BloomPack
import com.soltavex.support.ble.protocol.bloom.BloomPackAdapter
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.session.BaseBuilder
import com.soltavex.support.ble.session.BaseSession
import com.soltavex.support.ble.utils.AppExecutors

class PersonalLockSession(build: BaseBuilder<PersonalLockSession>) : BaseSession(
        ABDELink(
                build
                        .profileManager(PersonalLockProfileManager())
                        .packAdapter(BloomPackAdapter())
        ), build
) {
    override fun initConfig() {
        val response = getResponse(0xff)
        response.resultCall = object : IResponse.ResponseCall {
            override fun onResult(buffer: ByteArray) {
                // Reads byte 1, so each status buffer must hold at least two bytes. Branches are
                // checked in order. For 0x08, checkKey is sent. For 0x05, bit 0x08 is clear, so
                // setKey is sent. For 0x0C, bit 0x08 is set and bits 0x03 are clear, so it keeps
                // waiting. For 0x0B neither case matches, and the else branch ends the handshake.
                val state = buffer[1].toInt() and 0xff
                when {
                    state == 0x8 -> { // 密码锁
                        call(CommandManager.bloomCommand.checkKey(build.deviceByteKey)).execute()

                    }

                    state and 0x8 == 0x00 -> { // 0x08
                        call(CommandManager.bloomCommand.setKey(build.deviceByteKey)).execute()
                    }

                    state and 0x3 == 0 -> { // 等待合

                    }
                    else -> {
                        // Clearing the callback stops later status buffers from rerunning the
                        // handshake. Voice playback and onReady are posted to the main thread. The
                        // handler is emptied before the heartbeat is scheduled, so only that
                        // runnable stays pending.
                        response.resultCall = null
                        AppExecutors.MAIN_THREAD.execute(Runnable {
                            call(CommandManager.bloomCommand.playVoice()).execute()
                            sessionListener?.onReady()
                        })
                        handler.removeCallbacksAndMessages(null)
                        handler.postDelayed(heartbeatRunnable, 1000)
                    }
                }
            }
        }
    }

    override fun send(command: ICommand<*>): IResponse {
        val response = getResponse(if (command.responseCmd != 0) command.responseCmd else command.cmd)
        response.reset()
        if (command is Command) {
            val pack = BloomPack().apply {
                this.cmd = command.cmd
                this.payload = command.data
                // keyOrg keeps the pack's own value when the builder has none.
                if (build.keyOrg != null) {
                    keyOrg = build.keyOrg!!
                }
                this.inputKey = build.deviceByteKey
            }
            link.sendTo(pack)
        }
        return response
    }

    override fun onReceived(pack: IPack) {
        if (pack is BloomPack) {
            val response = getResponse(pack.cmd)
            response.setResult(pack.payload)
        }
    }

    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            if (isConnect) {
                // Reschedules itself before sending, and stops once isConnect is false at a run.
                handler.postDelayed(this, 5000)
                call(CommandManager.bloomCommand.heartbeat()).execute()
            }
        }
    }

    fun deleteKey() {
        call(CommandManager.bloomCommand.deleteKey(build.deviceByteKey)).execute()
    }

    class Builder : BaseBuilder<PersonalLockSession>() {
        override fun build(): PersonalLockSession {
            return PersonalLockSession(this)
        }
    }
}
