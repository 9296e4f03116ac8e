/*
 * Callback that receives either a typed result or an id with a throwable.
 */
package com.soltavex.support.ble.protocol.meter.bf

interface OnResultListener<T> {
    fun onSuccess(result: T)
    fun onError(id: Int, e: Throwable)
}
