package com.soltavex.support.ble.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * MAIN_THREAD posts to the main looper; WORK_THREAD runs blocking work (transfers, synchronous
 * calls) one task at a time on a background thread.
 */
object AppExecutors {

    @JvmField
    val MAIN_THREAD: Executor = object : Executor {
        private val handler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                command.run()
            } else {
                handler.post(command)
            }
        }
    }

    @JvmField
    val WORK_THREAD: Executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ble-work").apply { isDaemon = true }
    }
}
