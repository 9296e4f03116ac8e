/*
 * Runs a BLE session over a Stem link using Stem packs, with no key exchange. send registers a
 * response under the expected reply code and sends each Command as a StemPack. onReceived stores
 * each incoming pack's payload in the response for its command, and that is how the caller of send
 * receives the reply.
 */
package com.soltavex.support.ble.session.sub

import com.soltavex.support.ble.core.ICommand
import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.core.IResponse
import com.soltavex.support.ble.link.stem.StemLink
import com.soltavex.support.ble.profile.sub.StemProfileManager
import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.stem.StemPack
import com.soltavex.support.ble.protocol.stem.StemPackAdapter
import com.soltavex.support.ble.session.BaseBuilder
import com.soltavex.support.ble.session.BaseSession

class StemSession(build: BaseBuilder<StemSession>) : BaseSession(
    link = StemLink(
        build.packAdapter(StemPackAdapter()).profileManager(StemProfileManager())
    ), build
) {

    class Builder : BaseBuilder<StemSession>() {
        override fun build(): StemSession {
            return StemSession(this)
        }
    }

    override fun initConfig() {
        // No status check or heartbeat runs here; the listener is told the session is ready right
        // away.
        sessionListener?.onReady()
    }

    override fun send(command: ICommand<*>): IResponse {
        val response =
            getResponse(cmd = if (command.responseCmd == 0) command.cmd else command.responseCmd)
        response.reset()
        // Commands of other types are not sent, yet the response is still returned.
        if (command is Command<*>) {
            val out = StemPack()
            out.cmd = command.cmd
            out.payload = command.data
            link.sendTo(out)
        }
        return response
    }

    override fun onReceived(pack: IPack) {
        if (pack is StemPack) {
            getResponse(pack.cmd).apply {
                result = pack.payload
            }
        }
    }
}
