/*
 * Runs a BLE session to a personal lock over an A3A4Link with the personal-lock profile and pack
 * adapter. initConfig first asks the device for a key using the builder's deviceKey. A successful
 * reply stores it in key, which send stamps on every PersonalPack, so Command traffic depends on
 * that handshake finishing first. TransmissionCommands go out as plain WritePacks without the key.
 * Replies of the three handled pack types complete the response registered under their cmd.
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
import com.soltavex.support.ble.profile.sub.PersonalLockProfileManager
import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.LogPack
import com.soltavex.support.ble.protocol.base.ReadPack
import com.soltavex.support.ble.protocol.base.TransmissionCommand
import com.soltavex.support.ble.protocol.base.WritePack
import com.soltavex.support.ble.protocol.personal.PersonalPack
import com.soltavex.support.ble.protocol.personal.PersonalPackAdapter
import com.soltavex.support.ble.protocol.personal.model.PersonalKeyResult
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.session.BaseBuilder
import com.soltavex.support.ble.session.BaseSession

class PersonalLockRFIDSession(build: BaseBuilder<PersonalLockRFIDSession>) : BaseSession(
        A3A4Link(
                build
                        .packAdapter(PersonalPackAdapter())
                        .profileManager(PersonalLockProfileManager())
        ), build
) {
    override fun initConfig() {
        // 获取key
        val deviceKey = build.deviceKey ?: throw BleException(1, "device key == null")
        // The call is given a timeout of 1000. When isSuccess is true, the key is stored and the
        // session reports ready, while a false flag or a null result disconnects.
        call(CommandManager.personalRFIDCommand.getKey(deviceKey)).timeout(1000).enqueue(object : SessionCallback<PersonalKeyResult> {
            override fun onSuccess(call: ISessionCall<PersonalKeyResult>, data: IResp<PersonalKeyResult>) {
                data.result?.apply {
                    if (isSuccess) {
                        this@PersonalLockRFIDSession.key = this.key
                        debug("获取key成功")
                        if (sessionListener != null)
                            sessionListener!!.onReady()
                    } else {
                        disConnect()
                    }
                } ?: run {
                    disConnect()
                    return
                }
            }

            // A failure or timeout logs and disconnects, as the other failed paths do.
            override fun onFailure(call: ISessionCall<PersonalKeyResult>, error: Throwable) {
                error.printStackTrace()
                disConnect()
            }
        })
    }

    override fun send(command: ICommand<*>): IResponse {
        // The reply is keyed by cmd when responseCmd is 0, otherwise by responseCmd.
        val response = getResponse(if (command.responseCmd == 0) command.cmd else command.responseCmd)
        response.reset()
        // Only TransmissionCommand and Command are sent; any other command type gets its response
        // back without anything being sent.
        if (command is TransmissionCommand) {
            val pack = WritePack()
            pack.payload = command.data
            link.sendTo(pack)
        } else if (command is Command) {
            val pack = PersonalPack()
            pack.key = key
            pack.cmd = command.cmd
            pack.payload = command.data
            link.sendTo(pack)
        }
        return response
    }

    override fun onReceived(pack: IPack) {
        // All three pack types are routed the same way, by their cmd; any other pack type is
        // dropped.
        if (pack is PersonalPack) {
            getResponse(pack.cmd).setResult(pack.payload)
        } else if (pack is ReadPack) {
            getResponse(pack.cmd).setResult(pack.payload)
        } else if (pack is LogPack) {
            getResponse(pack.cmd).setResult(pack.payload)
        }
    }


    class Builder : BaseBuilder<PersonalLockRFIDSession>() {
        override fun build(): PersonalLockRFIDSession {
            return PersonalLockRFIDSession(this)
        }
    }
}
