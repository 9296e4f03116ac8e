/*
 * Receives notification responses asynchronously, together with the session call they belong to.
 */
package com.soltavex.support.ble.core

/**
 * @description 通知异步回调
 */
interface NotifyCallback<T> {

    fun onSuccess(call: ISessionCall<T>, data: IResp<T>)

}
