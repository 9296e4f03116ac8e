package com.soltavex.support.ble.session

import com.soltavex.support.ble.core.IResponse
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The slot of one response id. Setting a result wakes the call waiting in [await], then tells
 * the slot's [resultCall] and every subscriber.
 */
class Response : IResponse {

    @Volatile
    private var data: ByteArray? = null

    @Volatile
    private var latch = CountDownLatch(1)

    @Volatile
    private var call: IResponse.ResponseCall? = null

    /** Persistent listeners added by ISessionCall.subscribe. */
    val subscribers = CopyOnWriteArrayList<IResponse.ResponseCall>()

    override fun getResult(): ByteArray = data ?: ByteArray(0)

    override fun setResult(result: ByteArray) {
        data = result
        latch.countDown()
        call?.onResult(result)
        for (subscriber in subscribers) {
            subscriber.onResult(result)
        }
    }

    /** False when no answer came in time, or the slot was cleared while waiting. */
    override fun await(timeoutMillions: Long): Boolean {
        val current = latch
        return current.await(timeoutMillions, TimeUnit.MILLISECONDS) && data != null
    }

    override fun reset() {
        data = null
        latch = CountDownLatch(1)
    }

    override fun getResultCall(): IResponse.ResponseCall? = call

    override fun setResultCall(call: IResponse.ResponseCall?) {
        this.call = call
    }

    /**
     * Drops the result, the callback and the subscribers, as when the session disconnects; a call
     * still waiting here stops waiting.
     */
    fun clear() {
        val waiting = latch
        reset()
        call = null
        subscribers.clear()
        waiting.countDown()
    }
}
