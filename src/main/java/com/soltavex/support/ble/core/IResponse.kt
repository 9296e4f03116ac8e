package com.soltavex.support.ble.core

/**
 * @description 响应
 */
interface IResponse {

    var result: ByteArray

    /**
     * Waits at most timeoutMillions; the Boolean reports whether the wait succeeded.
     */
    fun await(timeoutMillions: Long): Boolean

    fun reset()

    fun setResultCall(call: ResponseCall)


    interface ResponseCall {
        fun onResult(buffer: ByteArray)
    }

}
