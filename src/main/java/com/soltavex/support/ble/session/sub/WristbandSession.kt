/*
 * Runs a wristband session over an A3A4 link built with a scooter pack adapter and profile
 * manager. Startup sends a key request derived from the builder's device key, stores the returned
 * key and only then reports the session ready. Every later Command is sent with that key. Each
 * outgoing command resets a response slot chosen by its reply command id. Incoming packs fill the
 * slot matching their own cmd, which is how replies are paired with requests.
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
import com.soltavex.support.ble.profile.sub.ScooterProfileManager
import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.LogPack
import com.soltavex.support.ble.protocol.base.ReadPack
import com.soltavex.support.ble.protocol.base.TransmissionCommand
import com.soltavex.support.ble.protocol.base.WritePack
import com.soltavex.support.ble.protocol.base.a3a4.A3A4KeyResult
import com.soltavex.support.ble.protocol.scooter.ScooterPack
import com.soltavex.support.ble.protocol.scooter.ScooterPackAdapter
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.session.BaseBuilder
import com.soltavex.support.ble.session.BaseSession

class WristbandSession(build: BaseBuilder<WristbandSession>) : BaseSession(A3A4Link(build.packAdapter(ScooterPackAdapter()).profileManager(ScooterProfileManager())), build) {
    override fun initConfig() {
        val deviceKey = build.deviceKey
        if (deviceKey == null) {
            // A missing device key fails setup at once with code 1, before anything is sent.
            throw BleException(1, "device key == null")
        } else {
            call(CommandManager.wristBandCommands.getKey(deviceKey))
                    .timeout(1000)
                    .enqueue(object : SessionCallback<A3A4KeyResult> {
                        override fun onSuccess(call: ISessionCall<A3A4KeyResult>, data: IResp<A3A4KeyResult>) {
                            // A null result or null key leaves the key as 0, yet onReady still
                            // fires.
                            key = data.result?.key ?: 0
                            debug("获取key成功: $key")
                            sessionListener?.onReady()
                        }

                        // On failure the stack trace is printed and the session ends without onReady.
                        override fun onFailure(call: ISessionCall<A3A4KeyResult>, e: Throwable) {
                            e.printStackTrace()
                            disConnect()
                        }

                    })
        }
    }

    override fun send(command: ICommand<*>): IResponse {
        // The slot waited on is the reply id when one is set: cmd 0x10 with responseCmd 0x11 waits
        // on 0x11, while responseCmd 0 waits on 0x10.
        val cmd = if (command.responseCmd == 0) command.cmd else command.responseCmd
        val response = getResponse(cmd)
        // The slot is reset before the pack goes out, so a fast reply cannot land ahead of the
        // reset.
        response.reset()
        // Transmission commands go out as bare write packs with no key or cmd. Other command types
        // send nothing but still get the reset response back.
        if (command is TransmissionCommand) {
            val pack = WritePack()
            pack.payload = command.data
            link.sendTo(pack)
        } else if (command is Command) {
            val pack = ScooterPack()
            pack.key = this.key
            pack.cmd = command.cmd
            pack.payload = command.data
            link.sendTo(pack)
        }
        return response
    }

    /**
     * Pack types other than these three are ignored.
     */
    override fun onReceived(pack: IPack) {
        if (pack is ScooterPack) {
            getResponse(pack.cmd).result = pack.payload
        } else if (pack is ReadPack) {
            getResponse(pack.cmd).result = pack.payload
        } else if (pack is LogPack) {
            getResponse(pack.cmd).result = pack.payload
        }
    }

    class Builder : BaseBuilder<WristbandSession>() {
        override fun build(): WristbandSession {
            return WristbandSession(this)
        }

    }

}
