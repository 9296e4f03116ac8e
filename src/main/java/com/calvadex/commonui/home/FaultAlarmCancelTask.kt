/*
 * When run, sets isSendErrorInterval to true on the listener's fragment.
 */
package com.calvadex.commonui.home

class FaultAlarmCancelTask(private val listener: FaultAlarmConfirmListener) : Runnable {
    override fun run() {
        listener.fragment.isSendErrorInterval = true
    }
}
