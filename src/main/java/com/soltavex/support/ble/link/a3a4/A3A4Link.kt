package com.soltavex.support.ble.link.a3a4

import com.soltavex.support.ble.link.BaseLink
import com.soltavex.support.ble.protocol.base.LogPack
import com.soltavex.support.ble.protocol.base.ReadPack
import com.soltavex.support.ble.session.BaseBuilder
import java.util.UUID

/**
 * Link of the A3 A4 device families. Besides the command channel, a profile may name a read
 * channel (transfer data, delivered as ReadPack) and a log channel (LogPack, only after
 * isReadLog(true)); their notifications bypass the pack adapter.
 */
class A3A4Link(builder: BaseBuilder<*>) : BaseLink(builder) {

    override fun onNotify(uuid: UUID, bytes: ByteArray) {
        when (uuid) {
            profileManager.readUuid -> deliver(ReadPack.from(bytes))
            profileManager.logUuid -> if (readLog) deliver(LogPack.from(bytes))
            else -> super.onNotify(uuid, bytes)
        }
    }
}
