/*
 * Takes one 0x55 0xAA frame off the received byte queue and passes a copy of it to the subclass's
 * onNotify(ByteArray). resolver and the private onNotify check the two prefix bytes in turn and
 * return EmptyPack on a mismatch, after that byte has already been consumed. The header and body
 * are then copied into a reused buffer.
 */
package com.soltavex.support.ble.protocol.base.aa55

import android.util.Log

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.core.IPackResolver
import com.soltavex.support.ble.link.LinkGlobalSetting
import com.soltavex.support.ble.protocol.base.EmptyPack
import com.soltavex.support.ble.utils.BufferConverter2

/**
 * 55AA协议适配器
 */
abstract class AA55PackAdapter: IPackResolver {

    /**
     * Reused for every frame. onNotify receives a copy, so later frames do not overwrite data
     * already handed on.
     */
    private val frame = ByteArray(FRAME_BUFFER_SIZE)

    override fun resolver(queue: IPackResolver.ReceivedBufferQueue): IPack {

        val b1 = queue.take().toInt() and 0xFF
        if (b1 != 0x55) {
            // empty pack
            return EmptyPack()
        }
        return onNotify(queue)
    }

    private fun onNotify(queue: IPackResolver.ReceivedBufferQueue): IPack {
        val b2 = queue.take().toInt() and 0xFF
        if (b2 != 0xAA) {
            // empty pack
            return EmptyPack()
        }

        frame[0] = 0x55.toByte()
        frame[1] = 0xAA.toByte()
        //len
        frame[2] = queue.take()
        // The body after the seven header bytes is the length byte plus 2, the extra two being the
        // checksum. A length byte of 10 reads 12 more bytes and gives a 19-byte frame. The largest
        // frame, 257 + 7 = 264 bytes, fits the 1024-byte buffer.
        val len = (frame[2].toInt() and 0xff) + 2
        if (len < 1) {
            debug("len error: $len")
            return EmptyPack()
        }
        debug("len = $len")
        //id, target
        frame[3] = queue.take()
        frame[4] = queue.take()
        //command, cmd
        frame[5] = queue.take()
        frame[6] = queue.take()
        for (i in 0 until len) {
            frame[i + 7] = queue.take()
        }
        return onNotify(BufferConverter2.copy(frame, 0, 7 + len))
    }

    fun debug(message: String){
        if (LinkGlobalSetting.DEBUG) {
            Log.d(this.javaClass.simpleName, message)
        }
    }

    abstract fun onNotify(buffer: ByteArray): IPack

    companion object {

        private const val FRAME_BUFFER_SIZE = 1024
    }
}
