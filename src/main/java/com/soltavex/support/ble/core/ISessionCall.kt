package com.soltavex.support.ble.core

/**
 * @description 会话调用,使用面向接口写的,方便项目后续的迁移
 */
interface ISessionCall<T> {

    /**
     * Every option returns a call, so options chain before execute, enqueue, asyncCall or
     * subscribe.
     */
    fun dispatcher(dispatcher: IDispatcher): ISessionCall<T>

    fun session(session: ISession): ISessionCall<T>

    //回送时间间隔
    fun sendInterval(interval: Long): ISessionCall<T>

    //重试
    fun retry(retry: Int): ISessionCall<T>

    //同步回送结果判定超时
    fun timeout(timeout: Long): ISessionCall<T>

    //重试间隔
    fun retryInterval(interval: Long): ISessionCall<T>

    //异步回送结果判定超时
    fun asyncTimeout(timeout: Long): ISessionCall<T>

    //异步通知
    fun subscribe(callback: NotifyCallback<T>)

    fun asyncCall(callback: AsyncCallback<T>)

    fun enqueue(callback: SessionCallback<T>)

    /**
     * Returns the result synchronously, while enqueue delivers it through SessionCallback.
     */
    fun execute(): IResp<T>

    fun cancel()

}
