package com.soltavex.support.ble.protocol.base.fe

import android.util.Log
import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.core.IPackResolver
import com.soltavex.support.ble.link.LinkGlobalSetting
import com.soltavex.support.ble.protocol.base.EmptyPack
import com.soltavex.support.ble.utils.BufferConverter

/**
 * Cuts FE frames out of the received bytes: FE, RAND, KEY, CMD, LEN (XOR-ed with RAND - 0x32),
 * the payload and a 2-byte CRC.
 */
abstract class FEPackAdapter : IPackResolver {

    private val frame = ByteArray(FRAME_BUFFER_SIZE)

    override fun resolver(queue: IPackResolver.ReceivedBufferQueue): IPack {
        if (queue.take().toInt() and 0xFF != FEPack.PREFIX) {
            return EmptyPack()
        }
        frame[0] = FEPack.PREFIX.toByte()
        for (i in 1 until 5) {
            frame[i] = queue.take()
        }
        // RAND was sent as r + 0x32. A RAND of 0x40 gives r = 0x0E, and a RAND of 0x10 wraps to
        // 0xDE.
        val random = ((frame[1].toInt() and 0xFF) - 0x32) and 0xFF
        // The payload length plus the 2 CRC bytes. With r = 0x0E, a LEN byte of 0x0B gives 5 + 2 =
        // 7.
        val len = ((frame[4].toInt() and 0xFF) xor random) + 2
        debug("len = $len")
        for (i in 0 until len) {
            frame[i + 5] = queue.take()
        }
        return onNotify(BufferConverter.copy(frame, 0, 5 + len))
    }

    fun debug(message: String) {
        if (LinkGlobalSetting.DEBUG) {
            Log.d(this.javaClass.simpleName, message)
        }
    }

    abstract fun onNotify(buffer: ByteArray): IPack

    companion object {
        /**
         * 5 header bytes, up to 255 payload bytes (0x100), then the 2-byte CRC.
         */
        private const val FRAME_BUFFER_SIZE = 5 + 0x100 + 2
    }
}
