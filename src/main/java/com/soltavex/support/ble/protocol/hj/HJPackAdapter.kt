/*
 * Splits bytes from the received queue into packs according to the first byte. 0xA3 starts a
 * notify frame, which must continue with 0xA4 and becomes a ScooterPack; any other byte starts a
 * result frame, which becomes an HJPack. Both paths fill the one reused frame array and pass on a
 * copy of it. A frame that fails its checks yields an EmptyPack.
 */
package com.soltavex.support.ble.protocol.hj

import android.util.Log

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.core.IPackResolver
import com.soltavex.support.ble.link.LinkGlobalSetting
import com.soltavex.support.ble.protocol.base.EmptyPack
import com.soltavex.support.ble.protocol.scooter.ScooterPack
import com.soltavex.support.ble.utils.BufferConverter

class HJPackAdapter : IPackResolver {

    /**
     * Sized for the longest notify frame: six header bytes plus at most 0x0E payload bytes.
     */
    private val frame = ByteArray(6 + 0x0E)

    override fun resolver(queue: IPackResolver.ReceivedBufferQueue): IPack {
        val header = queue.take().toInt() and 0xFF
        val result = if (header == 0xA3) {
            debug("协议帧: $header")
            onNotify(queue)
        } else {
            debug("协议帧: $header")
            onResult(header, queue)
        }
        return result
    }

    private fun onResult(header: Int, queue: IPackResolver.ReceivedBufferQueue): IPack {
        frame[0] = header.toByte()
        val cmd1 = queue.take()
        frame[1] = cmd1
        val cmd2 = queue.take()
        frame[2] = cmd2
        val len = frame[2].toInt() and 0xFF
        if (len < 0 || len > 0x0D) {
            debug("len error: $len")
            return EmptyPack()
        }
        debug("len = $len, command = " + ((frame[0].toInt() and 0xFF) or (frame[1].toInt() and 0xFF)))
        // Reads 13 more bytes whatever len is, filling frame[3..15].
        for (i in 0 until 0x0D) frame[i + 3] = queue.take()
        return HJPack.from(frame.copyOf(HJPack.BLOCK_SIZE))
    }

    private fun onNotify(queue: IPackResolver.ReceivedBufferQueue): IPack {
        // The second byte is taken from the queue even when it is not 0xA4.
        if (queue.take().toInt() and 0xFF != 0xA4) return EmptyPack()
        frame[0] = 0xA3.toByte()
        frame[1] = 0xA4.toByte()
        frame[2] = queue.take()
        // Example: frame[2] = 0x05 gives len 6, so six bytes go to frame[6..11] and a 12-byte pack
        // is built; 0x0D gives 14, which exactly fills frame.
        val len = (frame[2].toInt() and 0xFF) + 0x01
        frame[3] = queue.take()
        frame[4] = queue.take()
        frame[5] = queue.take()
        val randNum = (frame[3].minus(0x32)) and 0xFF
        if (len < 1 || len > 0x0E) {
            debug("len error: $len")
            return EmptyPack()
        }
        debug("len = $len, randNum = $randNum")
        for (i in 0 until len) frame[i + 6] = queue.take()
        return ScooterPack.from(BufferConverter.copy(frame, 0, 6 + len))
    }

    fun debug(message: String) {
        if (LinkGlobalSetting.DEBUG)
            Log.d(this.javaClass.simpleName, message)
    }
}
