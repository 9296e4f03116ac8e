/*
 * Takes one frame starting with 0xAB 0xDE from the received byte queue and hands a copy to the
 * subclass's onNotify(ByteArray). Each prefix byte is consumed as it is checked, and a mismatch
 * returns EmptyPack. After that, a length byte and that many body bytes are copied into a reused
 * buffer.
 */
package com.soltavex.support.ble.protocol.base.abde

import android.util.Log

import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.core.IPackResolver
import com.soltavex.support.ble.link.LinkGlobalSetting
import com.soltavex.support.ble.protocol.base.EmptyPack
import com.soltavex.support.ble.utils.BufferConverter

/**
 * ABDE协议适配器
 */
abstract class ABDEPackAdapter: IPackResolver {

    private val frame = ByteArray(FRAME_BUFFER_SIZE)

    override fun resolver(queue: IPackResolver.ReceivedBufferQueue): IPack {

        val b1 = queue.take().toInt() and 0xFF
        if (b1 != 0xAB) {
            // empty pack
            return EmptyPack()
        }
        return onNotify(queue)
    }

    private fun onNotify(queue: IPackResolver.ReceivedBufferQueue): IPack {
        val b2 = queue.take().toInt() and 0xFF
        if (b2 != 0xDE) {
            // empty pack
            return EmptyPack()
        }

        frame[0] = 0xAB.toByte()
        frame[1] = 0xDE.toByte()
        //len
        frame[2] = queue.take()
        // The length byte is read as signed, so values of 0x80 and above come out negative. The
        // check below rejects these, along with zero and anything above 14. A length of 5 gives an
        // 8-byte frame.
        val len = frame[2].toInt()
        if (len < 1 || len > 14) {
            debug("len error: $len")
            return EmptyPack()
        }
        debug("len = $len")
        for (i in 0 until len) {
            frame[i + 3] = queue.take()
        }
        // Copies the frame out so the shared buffer can be reused for the next one.
        return onNotify(BufferConverter.copy(frame, 0, 3 + len))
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
