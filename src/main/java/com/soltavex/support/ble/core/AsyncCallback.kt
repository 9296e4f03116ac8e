/*
 * Listener for an asynchronous session: start result, incoming responses with their call, timeout,
 * and completion.
 */
package com.soltavex.support.ble.core

interface AsyncCallback<T> {

    /**初始化成功*/

    fun onStarted(success: Boolean)

    fun onReceiving(call: ISessionCall<T>, data: IResp<T>)

    fun onTimeout()

    /**
     * 异步接收成功
     */
    fun onReceived()
}
