/*
 * Runs work on an IO thread, either queued or blocking until a response returns.
 */
package com.soltavex.support.ble.core

interface IDispatcher {
    /**
     * 在IO线程 异步执行任务
     */
    fun enqueue(runnable: () -> Unit)

    /**
     * 在IO线程 同步执行任务-阻塞线程
     */
    fun <T> execute(runnable: () -> IResp<T>): IResp<T>

}
