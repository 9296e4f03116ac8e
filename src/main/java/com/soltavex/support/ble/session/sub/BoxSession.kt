/*
 * Runs a BLE session for the box device over an A3A4 link that uses the box pack adapter and
 * profile manager. Setup first requests the session key with the builder's device key, then stores
 * it and signals ready, or disconnects. Outgoing commands become packs, and the caller gets back a
 * response slot keyed by command number. Incoming packs fill that same slot, so replies are
 * matched by command number alone. Command packs carry whatever key is stored when they are sent.
 */
package com.soltavex.support.ble.session.sub

import com.soltavex.support.ble.core.ICommand
import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.core.IResp
import com.soltavex.support.ble.core.IResponse
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.core.SessionCallback
import com.soltavex.support.ble.exception.BleException
import com.soltavex.support.ble.link.a3a4.A3A4Link
import com.soltavex.support.ble.profile.sub.BoxProfileManager
import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.LogPack
import com.soltavex.support.ble.protocol.base.ReadPack
import com.soltavex.support.ble.protocol.base.TransmissionCommand
import com.soltavex.support.ble.protocol.base.WritePack
import com.soltavex.support.ble.protocol.base.model.KeyResult
import com.soltavex.support.ble.protocol.box.BoxPack
import com.soltavex.support.ble.protocol.box.BoxPackAdapter
import com.soltavex.support.ble.protocol.scooter.ScooterPack
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.session.BaseBuilder
import com.soltavex.support.ble.session.BaseSession

/**
 * The builder is given the box adapter and profile manager, then handed to both the link and
 * BaseSession.
 */
class BoxSession(build: BaseBuilder<BoxSession>)
    : BaseSession(A3A4Link(build.packAdapter(BoxPackAdapter()).profileManager(BoxProfileManager())), build) {

    override fun initConfig() {
        // The session key is fetched first; the listener is told once it is known
        val deviceKey = build.deviceKey ?: throw BleException(1, "device key == null")
        call(CommandManager.boxCommand.getKey(deviceKey))
                .timeout(1000)
                .enqueue(object : SessionCallback<KeyResult> {
                    override fun onSuccess(call: ISessionCall<KeyResult>, data: IResp<KeyResult>) {
                        // A null result or key still stores 0 and still reports ready.
                        key = data.result?.key ?: 0
                        debug("获取key成功: $key")
                        sessionListener?.onReady()
                    }

                    // On failure the session ends without reporting ready.
                    override fun onFailure(call: ISessionCall<KeyResult>, e: Throwable) {
                        e.printStackTrace()
                        disConnect()
                    }
                })
    }

    override fun send(command: ICommand<*>): IResponse {
        // The slot is chosen by responseCmd, or by cmd when responseCmd is 0; for example cmd 16
        // with responseCmd 0 uses slot 16, and responseCmd 17 uses slot 17.
        val response = getResponse(if (command.responseCmd == 0) command.cmd else command.responseCmd)
        // Clearing the slot first means an earlier reply to the same command number is not read as
        // this one's answer.
        response.reset()
        // Transmission commands go out as raw writes with no key or command number. Any other type
        // that is not a Command sends nothing, but its slot is still returned.
        if (command is TransmissionCommand) {
            val pack = WritePack()
            pack.payload = command.data
            link.sendTo(pack)
        } else if (command is Command) {
            val pack = ScooterPack()
            pack.key = key
            pack.cmd = command.cmd
            pack.payload = command.data
            link.sendTo(pack)
        }

        return response
    }

    override fun onReceived(pack: IPack) {
        if (pack is BoxPack) {
            // Box, read and log packs all store their payload into the slot for their cmd. Other
            // pack types are dropped.
            getResponse(pack.cmd).result = pack.payload
        } else if (pack is ReadPack) {
            getResponse(pack.cmd).result = pack.payload
        } else if (pack is LogPack) {
            getResponse(pack.cmd).result = pack.payload
        }
    }

    class Builder : BaseBuilder<BoxSession>() {

        override fun build(): BoxSession {
            return BoxSession(this)
        }
    }
}
