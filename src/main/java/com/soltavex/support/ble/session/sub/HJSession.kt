/*
 * Runs a BLE session over a BSJLink set up with the HJ profile and pack adapter. After connecting,
 * initConfig asks for a token and reports the session ready once it arrives. send wraps each
 * command in a pack chosen by its type and returns a response slot keyed by command id. onReceived
 * fills that same slot when the matching reply arrives.
 */
package com.soltavex.support.ble.session.sub

import com.soltavex.support.ble.core.ICommand
import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.core.IResp
import com.soltavex.support.ble.core.IResponse
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.core.SessionCallback
import com.soltavex.support.ble.exception.BleException
import com.soltavex.support.ble.link.bsj.BSJLink
import com.soltavex.support.ble.profile.sub.HJProfileManager
import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.HJUpgradeCommand
import com.soltavex.support.ble.protocol.base.TransmissionCommand
import com.soltavex.support.ble.protocol.base.WritePack
import com.soltavex.support.ble.protocol.hj.HJPack
import com.soltavex.support.ble.protocol.hj.HJPackAdapter
import com.soltavex.support.ble.protocol.hj.model.HJTokenResult
import com.soltavex.support.ble.protocol.scooter.ScooterPack
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.session.BaseBuilder
import com.soltavex.support.ble.session.BaseSession

class HJSession(build: BaseBuilder<HJSession>) : BaseSession(
    BSJLink(build.profileManager(HJProfileManager()).packAdapter(HJPackAdapter()))
    , build) {
    /**
     * Construction throws BleException code 1 when the builder has no AES key, so a session never
     * exists without one.
     */
    private val aesKey = build.aesKey ?: throw BleException(1, "aes key = null")
    /**
     * Stays 0 until the token request succeeds, so Command packs sent earlier carry 0.
     */
    private var token = 0L

    // Fetches the session token; the session reports ready once it arrives.
    override fun initConfig() {
        call(CommandManager.hjCommand.getToken()).timeout(2000).enqueue(object : SessionCallback<HJTokenResult?> {
            override fun onSuccess(
                call: ISessionCall<HJTokenResult?>,
                data: IResp<HJTokenResult?>
            ) {
                // A null result or null token stores 0, yet the session still reports ready.
                token = data.getResult()?.token?:0
                debug("\u83b7\u53d6token\u6210\u529f")
                sessionListener?.onReady()
            }

            override fun onFailure(call: ISessionCall<HJTokenResult?>, e: Throwable) {
                // Any failure, including the 2000 ms timeout, drops the connection and onReady is
                // never called.
                disConnect()
            }
        })
    }

    override fun send(command: ICommand<*>): IResponse {
        // The slot is keyed by responseCmd, or by cmd when responseCmd is 0, and is reset before
        // any pack is sent.
        val response = getResponse(if(command.responseCmd == 0) command.cmd else command.responseCmd)
        response.reset()
        if (command is HJUpgradeCommand) {
            val pack = ScooterPack()
            // Uses the key last given to setCommunicationKey.
            pack.key = key
            pack.cmd = command.cmd
            pack.payload = command.data
            link.sendTo(pack)
        } else if (command is TransmissionCommand) {
            val pack = WritePack()
            pack.payload = command.data
            link.sendTo(pack)
        } else if (command is Command) {
            val pack = HJPack()
            pack.token = token
            pack.aesKey = aesKey
            pack.command = command.cmd
            pack.payload = command.data
            link.sendTo(pack)
        }
        return response
    }

    override fun onReceived(pack: IPack) {
        if (pack is HJPack) {
            // Other pack types are ignored, so their replies never reach a response.
            getResponse(pack.command).result = pack.payload
        } else if (pack is ScooterPack) {
            getResponse(pack.cmd).result = pack.payload
        }
    }

    fun setCommunicationKey(key: Int) {
        this.key = key
    }

    class Builder : BaseBuilder<HJSession>() {
        override fun build(): HJSession {
            return HJSession(this)
        }
    }
}
