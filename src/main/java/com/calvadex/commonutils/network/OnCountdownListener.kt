/*
 * Receives a time value on each tick, then a final finish call.
 */
package com.calvadex.commonutils.network

interface OnCountdownListener {

    fun onTick(time: Long)

    fun onFinish()

}
