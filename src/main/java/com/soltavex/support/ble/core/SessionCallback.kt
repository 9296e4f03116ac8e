/*
 * Reports a session's outcome: the response on success, or the thrown error on failure.
 */
package com.soltavex.support.ble.core

/**
 * @description 会话回调
 */
interface SessionCallback<T> {
    fun onSuccess(call: ISessionCall<T>, data: IResp<T>)
    fun onFailure(call: ISessionCall<T>, e: Throwable)
}
