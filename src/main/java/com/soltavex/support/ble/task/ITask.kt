/*
 * Start/stop contract for tasks, plus shared numeric status codes.
 */
package com.soltavex.support.ble.task

interface ITask {
    fun start()
    fun stop()

    /**
     * The codes can be read anywhere but set only inside the object.
     */
    object Status{
        var SUCESS = 1
            private set
        var FAIL = 2
            private set
        var ERROR = 3
            private set
    }
}
