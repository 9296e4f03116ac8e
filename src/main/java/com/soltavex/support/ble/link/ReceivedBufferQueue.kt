package com.soltavex.support.ble.link

import com.soltavex.support.ble.core.IPackResolver
import java.util.concurrent.LinkedBlockingDeque

/**
 * The bytes a link received and no pack adapter has taken yet; [take] waits for the next byte.
 */
class ReceivedBufferQueue : IPackResolver.ReceivedBufferQueue {

    private val deque = LinkedBlockingDeque<Byte>()

    override fun addFirst(b: Byte) {
        deque.addFirst(b)
    }

    override fun put(b: Byte) {
        deque.put(b)
    }

    fun putAll(bytes: ByteArray) {
        for (b in bytes) {
            deque.put(b)
        }
    }

    override fun take(): Byte = deque.take()

    override fun size(): Int = deque.size

    override fun elementAt(index: Int): Byte = deque.elementAt(index)

    override fun clear() {
        deque.clear()
    }
}
