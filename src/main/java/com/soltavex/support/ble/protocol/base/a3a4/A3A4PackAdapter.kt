/*
 * Reads one A3 A4 frame from the received byte queue and passes a copy of it to the subclass's
 * onNotify, which builds the pack. A wrong first or second byte gives an EmptyPack, and the bytes
 * taken so far are dropped. The frame array is reused by every call, and only the copy leaves the
 * method.
 */
package com.soltavex.support.ble.protocol.base.a3a4

import android.util.Log
import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.core.IPackResolver
import com.soltavex.support.ble.link.LinkGlobalSetting
import com.soltavex.support.ble.protocol.base.EmptyPack
import com.soltavex.support.ble.utils.BufferConverter

/**
 * Cuts A3 A4 frames out of the received bytes: the 6 header bytes, the data and the CRC byte.
 */
abstract class A3A4PackAdapter : IPackResolver {

    /**
     * Large enough for the biggest frame: the 6 header bytes plus up to 255 data bytes and the CRC
     * byte (0x100).
     */
    private val frame = ByteArray(FRAME_BUFFER_SIZE)

    override fun resolver(queue: IPackResolver.ReceivedBufferQueue): IPack {
        if (queue.take().toInt() and 0xFF != A3A4Pack.PREFIX_1) {
            return EmptyPack()
        }
        if (queue.take().toInt() and 0xFF != A3A4Pack.PREFIX_2) {
            return EmptyPack()
        }
        frame[0] = A3A4Pack.PREFIX_1.toByte()
        frame[1] = A3A4Pack.PREFIX_2.toByte()
        frame[2] = queue.take()
        // The data plus the CRC byte.
        val len = (frame[2].toInt() and 0xFF) + 1
        // These are RAND, KEY and CMD, still XOR-ed. A3A4Pack.setBuffer decodes them and checks
        // the CRC; this method only counts bytes.
        for (i in 3 until 6) {
            frame[i] = queue.take()
        }
        debug("len = $len")
        // For example, a length byte of 4 gives a len of 5, so bytes 6 to 10 are read and the copy
        // is 11 bytes long.
        for (i in 0 until len) {
            frame[i + 6] = queue.take()
        }
        return onNotify(BufferConverter.copy(frame, 0, 6 + len))
    }

    fun debug(message: String) {
        if (LinkGlobalSetting.DEBUG) {
            Log.d(this.javaClass.simpleName, message)
        }
    }

    abstract fun onNotify(buffer: ByteArray): IPack

    companion object {
        private const val FRAME_BUFFER_SIZE = 6 + 0x100
    }
}
