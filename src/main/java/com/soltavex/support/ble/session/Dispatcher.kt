package com.soltavex.support.ble.session

import com.soltavex.support.ble.core.IDispatcher
import com.soltavex.support.ble.core.IResp
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs session calls on one IO thread, so the commands of all sessions go out in order.
 */
class Dispatcher(private val executor: ExecutorService) : IDispatcher {

    override fun enqueue(runnable: () -> Unit) {
        executor.execute(runnable)
    }

    /**
     * Runs [runnable] on the IO thread and waits for it; called from the IO thread itself it runs
     * in place, since waiting there would never end.
     */
    override fun <T> execute(runnable: () -> IResp<T>): IResp<T> {
        if (Thread.currentThread().name == THREAD_NAME) {
            return runnable()
        }
        return executor.submit(runnable).get()
    }

    companion object {
        private const val THREAD_NAME = "ble-dispatcher"

        @JvmStatic
        val DEFAULT = Dispatcher(Executors.newSingleThreadExecutor { r ->
            Thread(r, THREAD_NAME).apply { isDaemon = true }
        })
    }
}
