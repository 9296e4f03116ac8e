/*
 * Runs a BLE session over an A3A4Link whose builder is given a beacon pack adapter and a scooter
 * profile manager. Setup asks the device for a key using the builder's device key; a successful
 * reply stores it and signals ready, and anything else disconnects. Outgoing commands become raw
 * WritePacks or BeaconPacks that carry the stored key. Incoming packs fill the pending response
 * that matches their command code, so BeaconPacks only carry a key once the key reply has been
 * stored.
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
import com.soltavex.support.ble.protocol.beacon.BeaconPack
import com.soltavex.support.ble.protocol.beacon.BeaconPackAdapter
import com.soltavex.support.ble.protocol.beacon.model.BeaconKeyResult
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.session.BaseBuilder
import com.soltavex.support.ble.session.BaseSession

class BeaconSession(build: BaseBuilder<BeaconSession>) : BaseSession(
    A3A4Link(
        build.packAdapter(BeaconPackAdapter()).profileManager(
            ScooterProfileManager()
        )
    ), build
) {

    // Requests the session key from the device; the session is ready once it is received
    override fun initConfig() {
        // Throws BleException with code 1 before any request is sent when no device key was
        // configured.
        val deviceKey = build.deviceKey ?: throw BleException(1, "device key == null")
        call(CommandManager.beaconCommand.getKey(deviceKey))
            .timeout(1000)
            .enqueue(object : SessionCallback<BeaconKeyResult> {
                override fun onSuccess(call: ISessionCall<BeaconKeyResult>, data: IResp<BeaconKeyResult>) {
                    // A reply with no result disconnects and returns, so the block below only runs
                    // on a non-null result.
                    data.result ?: let {
                        disConnect()
                        return
                    }
                    data.result?.let {
                        if (it.isSuccess) {
                            key = it.key
                            debug("获取key成功: $key")
                            // The key is stored even when no listener is set; only the ready
                            // notification is skipped.
                            sessionListener?.onReady()
                        } else {
                            disConnect()
                        }
                    }
                }

                // A failure prints the trace and ends the session without reporting ready.
                override fun onFailure(call: ISessionCall<BeaconKeyResult>, e: Throwable) {
                    e.printStackTrace()
                    disConnect()
                }

            })
    }

    override fun send(command: ICommand<*>): IResponse {
        // Replies are matched by responseCmd when it is nonzero, otherwise by cmd; a command with
        // cmd 5 and responseCmd 6 waits on slot 6.
        val response = getResponse(if (command.responseCmd != 0) command.responseCmd else command.cmd)
        response.reset()
        // TransmissionCommand is checked first; a command of neither type sends nothing but still
        // returns its response.
        if (command is TransmissionCommand) {
            val pack = WritePack()
            pack.payload = command.data
            link.sendTo(pack)
        } else if (command is Command) {
            val pack = BeaconPack().apply {
                this.key = this@BeaconSession.key
                this.cmd = command.cmd
                this.payload = (command as Command<IPack.Payload>).data
            }
            link.sendTo(pack)
        }
        return response
    }

    override fun onReceived(pack: IPack) {
        if (pack is BeaconPack) {
            // Each accepted pack type writes its payload into the slot for its own cmd; any other
            // pack type is ignored.
            getResponse(pack.cmd).result = pack.payload
        } else if (pack is ReadPack) {
            getResponse(pack.cmd).result = pack.payload
        } else if (pack is LogPack) {
            getResponse(pack.cmd).result = pack.payload
        }
    }

    /**
     * The session constructor sets the pack adapter and profile manager on this builder, replacing
     * any set earlier.
     */
    class Builder : BaseBuilder<BeaconSession>() {

        override fun build(): BeaconSession {
            return BeaconSession(this)
        }
    }
}
